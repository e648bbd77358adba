package flex.rds.server.servlet;

import flex.messaging.MessageBroker;
import flex.rds.server.RdsCmdProcessor;
import flex.rds.server.RdsRequest;
import flex.rds.server.RdsResponse;
import flex.rds.server.services.serverInfo.DestinationConfigOperator;
import flex.rds.server.services.serverInfo.SwcRetrievalOperator;
import flex.rds.server.util.RB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;

/**
 * Servlet that serves requests for the command RServerInfo
 */
public class ServerInfoServlet extends RdsCmdProcessorCompositeServlet {

    /**
     * serial number
     */
    private static final long serialVersionUID = 2408936992218083156L;

    @Override
    protected void doInit() throws ServletException {
        // Keys are upper case to match the upper-cased operation in processCmd.
        addCmdProcessor("DESTINATIONINFO", new DestinationConfigOperator(this));
        addCmdProcessor("GETSWC", new SwcRetrievalOperator(this));
    }

    @Override
    protected void processCmd(RdsRequest req, RdsResponse resp) throws ServletException, IOException {
        String operation = req.getMetaString(0).toUpperCase();
        RdsCmdProcessor rcp = getCmdProcessor(operation);
        if (rcp == null) {
            resp.setError(RB.getString(this, "DbFuncsServlet.UnsupportedOperation", operation));
            return;
        }

        rcp.processCmd(req, resp);
    }

    /**
     * writes content form a stream to the response. This assumes that the meta
     * data is just a buffer of the input stream
     *
     * @param input
     *            input
     * @param response
     *            response
     * @throws IOException
     *             IOException
     */
    public void writeStreamToResponse(InputStream input, RdsResponse response) throws IOException {
        // The whole stream is buffered in memory and sent as one metadata entry. The input is not
        // closed here; the caller owns it.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int numRead = input.read(buf);
        while (numRead != -1) {
            output.write(buf, 0, numRead);
            numRead = input.read(buf);
        }
        response.addMetaData(output.toByteArray());
    }

    /**
     * retrieves the message broker managed by the app server
     *
     * @return MessageBroker
     */
    @Override
    public MessageBroker getMessageBroker() {
        // Public so the command processors can reach the broker through this servlet.
        return super.getMessageBroker();
    }

    /**
     * retrieves the string at the given index from the request
     *
     * @param request
     *            request
     * @param index
     *            index
     * @param defaultValue
     *            defaultValue
     * @return String
     */

    public String getMetaString(RdsRequest request, int index, String defaultValue) {
        // Any failure to read the index returns the default. A value that is present but null is
        // returned as null, not as the default.
        try {
            return request.getMetaString(index);
        } catch (Exception ex) {
        }
        return defaultValue;
    }

    /**
     * retrieves the boolean at the given index from the request
     *
     * @param request
     *            request
     * @param index
     *            index
     * @param defaultValue
     *            defaultValue
     * @return boolean
     */

    public boolean getMetaBoolean(RdsRequest request, int index, boolean defaultValue) {
        try {
            // parseBoolean itself never throws, so the default is used only when the value cannot
            // be read.
            return Boolean.parseBoolean(request.getMetaString(index));
        } catch (Exception ex) {
        }
        return defaultValue;
    }

    /**
     * retrieves the int at the given index from the request
     *
     * @param request
     *            request
     * @param index
     *            index
     * @param defaultValue
     *            defaultValue
     * @return int
     */

    public int getMetaInteger(RdsRequest request, int index, int defaultValue) {
        try {
            // A missing index or text that is not an integer yields the default.
            return Integer.parseInt(request.getMetaString(index));
        } catch (Exception ex) {
        }
        return defaultValue;
    }
}
