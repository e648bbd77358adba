/*
 * Runs the web application in an embedded Jetty server, started on first use and shared by all
 * tests, and frames RDS requests for it. send encodes items as an RDS body and sendBody posts a
 * body under an action. call and error parse the answer and assert whether it is an error.
 */
package flex.rds.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * The web application of src/main/webapp, with src/test/webapp laid over it, on a free port for
 * the whole test run; speaks RDS to it over HTTP.
 */
public class RdsTestServer {

    private static URI endpoint;

    /**
     * Synchronized so that concurrent first calls start only one server; the server then lives as
     * long as the JVM.
     */
    private static synchronized URI endpoint() throws Exception {
        if (endpoint == null) {
            // Port 0 lets the system pick a free port, which is read back from the first connector
            // after start.
            Server server = new Server(0);
            WebAppContext webapp = new WebAppContext();
            webapp.setContextPath("/");
            // src/test/webapp is listed first, so its files take precedence over those of
            // src/main/webapp.
            webapp.setBaseResource(new ResourceCollection(new String[] { "src/test/webapp", "src/main/webapp" }));
            // The Env and Plus configurations set up JNDI naming, so the entries declared for the
            // web application are available to lookups.
            webapp.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
                    new EnvConfiguration(), new PlusConfiguration(), new JettyWebXmlConfiguration() });
            server.setHandler(webapp);
            server.start();
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            // The URI ends in ACTION=, so appending an action name completes the query.
            endpoint = URI.create("http://localhost:" + port + "/CFIDE/main/ide.cfm?CFSRV=IDE&ACTION=");
        }
        return endpoint;
    }

    /**
     * Sends the items as an RDS request body and returns the raw answer.
     */
    public static byte[] send(String action, String... items) throws Exception {
        StringBuilder body = new StringBuilder().append(items.length).append(':');
        for (String item : items) {
            // Lengths are UTF-8 byte counts, matching the encoding sendBody posts; GETSWC and 0
            // make 2:STR:6:GETSWCSTR:1:0.
            body.append("STR:").append(item.getBytes(StandardCharsets.UTF_8).length).append(':').append(item);
        }
        return sendBody(action, body.toString());
    }

    public static byte[] sendBody(String action, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint() + action))
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    /**
     * @return the items of an answer that must not be an error
     */
    public static List<String> call(String action, String... items) throws Exception {
        String answer = new String(send(action, items), StandardCharsets.UTF_8);
        assertFalse(answer, answer.startsWith("-1:"));
        // Items are located by byte offsets. Using indexOf on the string is still valid for the
        // count, because that prefix is ASCII.
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        List<String> result = new ArrayList<String>();
        int pos = answer.indexOf(':') + 1;
        for (int count = Integer.parseInt(answer.substring(0, pos - 1)); count > 0; count--) {
            int colon = pos;
            while (bytes[colon] != ':') {
                colon++;
            }
            int length = Integer.parseInt(new String(bytes, pos, colon - pos, StandardCharsets.US_ASCII));
            // For 1:25:placeholder libs/fds.swc plus a newline, pos is 2, the colon is at 4, the
            // item spans bytes 5 to 29, and pos becomes 30.
            result.add(new String(bytes, colon + 1, length, StandardCharsets.UTF_8));
            pos = colon + 1 + length;
        }
        return result;
    }

    /**
     * @return the message of an answer that must be an error
     */
    public static String error(String action, String... items) throws Exception {
        String answer = new String(send(action, items), StandardCharsets.UTF_8);
        assertTrue(answer, answer.startsWith("-1:"));
        return answer.substring(3);
    }
}
