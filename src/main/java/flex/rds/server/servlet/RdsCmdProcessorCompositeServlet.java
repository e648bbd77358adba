/*
 * Subclasses set themselves up in doInit, which init calls, and answer in processCmd. Only POST
 * reaches processCmd. Handlers can also be registered by name with addCmdProcessor, which gives
 * them this servlet's context.
 */
package flex.rds.server.servlet;

import flex.messaging.MessageBroker;
import flex.rds.server.RdsCmdProcessor;
import flex.rds.server.RdsRequest;
import flex.rds.server.RdsResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the servlets that answer one RDS command: parses the request, lets processCmd fill the
 * response and writes it. An exception from processCmd is answered as an RDS error.
 */
public abstract class RdsCmdProcessorCompositeServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private Map<String, RdsCmdProcessor> cmdProcessors = new HashMap<String, RdsCmdProcessor>();

    @Override
    public void init() throws ServletException {
        doInit();
    }

    protected void doInit() throws ServletException {
    }

    protected abstract void processCmd(RdsRequest req, RdsResponse resp) throws ServletException, IOException;

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The response is built before the request is parsed, so a malformed body is answered as
        // an RDS error too.
        RdsResponse rdsResponse = new RdsResponse(resp);
        try {
            processCmd(new RdsRequest(req), rdsResponse);
        } catch (Exception e) {
            log("RDS command failed", e);
            // Some exceptions carry no message; toString then gives at least the class name.
            rdsResponse.setError(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        }
        rdsResponse.write();
    }

    public void addCmdProcessor(String name, RdsCmdProcessor processor) {
        // This needs the servlet config, so call it only after init. A second processor under the
        // same name replaces the first.
        processor.setServletContext(getServletContext());
        cmdProcessors.put(name, processor);
    }

    public RdsCmdProcessor getCmdProcessor(String name) {
        return cmdProcessors.get(name);
    }

    /**
     * @return the broker that MessageBrokerServlet started
     */
    protected MessageBroker getMessageBroker() {
        return MessageBroker.getMessageBroker(null);
    }
}
