/*
 * Answers the data service introspection commands. The first item is the operation, upper-cased,
 * and the second is the destination id. Both operations answer one item that holds the model XML:
 * INTROSPECT reads the destination through the message broker, while INTROSPECTBYNAME describes
 * its classes by name through reflection.
 */
package flex.rds.server.servlet;

import flex.messaging.FlexContext;
import flex.rds.server.RdsRequest;
import flex.rds.server.RdsResponse;
import flex.rds.server.servlet.internal.DataServiceIntrospector;
import flex.rds.server.servlet.internal.DelegatedDataServiceIntrospector;
import flex.rds.server.servlet.internal.LCDSIntrospectionException;
import flex.rds.server.servlet.internal.ReflectiveTypeIntrospector;
import flex.rds.server.util.RB;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Servlet that serves the data service introspection commands: INTROSPECT and INTROSPECTBYNAME
 * answer the model XML of a destination's item classes.
 */
public class FBDataServicesServlet extends RdsCmdProcessorCompositeServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void processCmd(RdsRequest req, RdsResponse resp) throws ServletException, IOException {
        String operation = req.getMetaString(0).toUpperCase();
        String destinationId = req.getMetaString(1);
        // Assemblers are created by the broker's factories, which read the broker from the thread.
        FlexContext.setThreadLocalObjects(null, null, getMessageBroker(), req.getHttpServletRequest(), resp.getHttpServletResponse(), getServletConfig());
        try {
            if ("INTROSPECT".equals(operation)) {
                resp.addMetaData(new DataServiceIntrospector(getMessageBroker(), destinationId).getClassDataAsXMLString());
            } else if ("INTROSPECTBYNAME".equals(operation)) {
                // Class names are resolved against the web application's class loader, so the
                // destination's item classes must be visible there.
                ReflectiveTypeIntrospector introspector = new ReflectiveTypeIntrospector(getServletContext().getClassLoader());
                resp.addMetaData(new DelegatedDataServiceIntrospector(destinationId, introspector, getMessageBroker())
                        .getClassDataAsXMLString());
            } else {
                // Uses the same unsupported-operation message as DbFuncsServlet.
                resp.setError(RB.getString(this, "DbFuncsServlet.UnsupportedOperation", operation));
            }
        } catch (LCDSIntrospectionException e) {
            // An introspection failure becomes an RDS error carrying its message. Other exceptions
            // reach the base servlet, which answers them the same way.
            resp.setError(e.getMessage(), e);
        }
    }
}
