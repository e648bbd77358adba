/*
 * Checks the LCDS_MODEL servlet's operations on models deployed once for the whole class: listing
 * and fetching them, DDL generation, destination listing, dependency checks, turning introspector
 * XML into model text, redeploy and undeploy, and the errors. Every test relies on deployModels
 * having made catalog and sales present, and sales depends on catalog because Sale refers to
 * Product. The last test runs its own Jetty server to reach the case where no broker is available.
 */
package flex.rds.server.servlet;

import static flex.rds.server.RdsTestServer.call;
import static flex.rds.server.RdsTestServer.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import flex.messaging.MessageBroker;

import java.util.Arrays;
import java.util.Collections;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.BeforeClass;
import org.junit.Test;

public class ModelServletTest {

    /**
     * Two entities, a view and a service: the tests show that only entities get tables, that
     * entities and views are data destinations, and that the service is a remoting destination.
     */
    static final String CATALOG = "<model>\n"
            + "  <entity name=\"Product\">\n"
            + "    <id name=\"id\" type=\"integer\"/>\n"
            + "    <property name=\"name\" type=\"string\"/>\n"
            + "    <property name=\"category\" type=\"Category\"/>\n"
            + "  </entity>\n"
            + "  <entity name=\"Category\">\n"
            + "    <id name=\"id\" type=\"integer\"/>\n"
            + "  </entity>\n"
            + "  <view name=\"ProductNames\">\n"
            + "    <property name=\"name\" type=\"string\"/>\n"
            + "  </view>\n"
            + "  <service name=\"ProductService\"/>\n"
            + "</model>\n";

    /**
     * Sale's product property refers to catalog's Product, which makes sales depend on catalog.
     */
    private static final String SALES = "<model><entity name=\"Sale\"><id name=\"id\" type=\"long\"/>"
            + "<property name=\"product\" type=\"Product\"/><property name=\"price\" type=\"double\"/></entity></model>";

    @BeforeClass
    public static void deployModels() throws Exception {
        // The model name is trimmed and the operation name is matched without regard to case;
        // after the text come a flag and a further argument that may be empty.
        assertEquals(Arrays.asList("OK"), call("LCDS_MODEL", "DEPLOY", " catalog ", CATALOG, "true", "update"));
        assertEquals(Arrays.asList("OK"), call("LCDS_MODEL", "deploy", "sales", SALES, "true", ""));
    }

    @Test
    public void listAndGetTheDeployedModels() throws Exception {
        assertTrue(call("LCDS_MODEL", "LISTMODELS").containsAll(Arrays.asList("catalog", "sales")));
        // GETMODEL gives back the deployed text unchanged.
        assertEquals(Arrays.asList(CATALOG), call("LCDS_MODEL", "GETMODEL", "catalog"));
    }

    @Test
    public void getDDLInEachStyle() throws Exception {
        String createProduct = "CREATE TABLE Product (id INTEGER, name VARCHAR(255), PRIMARY KEY (id))";
        String createCategory = "CREATE TABLE Category (id INTEGER, PRIMARY KEY (id))";
        // Entity-typed properties get no column, so Product has no category column; integer maps
        // to INTEGER and string to VARCHAR(255).
        assertEquals(Arrays.asList(createProduct, createCategory), call("LCDS_MODEL", "GETDDL", "catalog", "create"));
        assertEquals(Arrays.asList("DROP TABLE Product", "DROP TABLE Category"), call("LCDS_MODEL", "GETDDL", "catalog", "drop"));
        // The all style gives the drop statements before the create statements.
        assertEquals(Arrays.asList("DROP TABLE Product", "DROP TABLE Category", createProduct, createCategory),
                call("LCDS_MODEL", "GETDDL", "catalog", "all"));
        // This unrecognised style yields the create statements; Sale's product reference is again
        // left out, and long becomes BIGINT and double becomes DOUBLE.
        assertEquals(Arrays.asList("CREATE TABLE Sale (id BIGINT, price DOUBLE, PRIMARY KEY (id))"),
                call("LCDS_MODEL", "GETDDL", "sales", "ALL-CAPS-IS-CREATE"));
    }

    @Test
    public void listTheModelDestinations() throws Exception {
        // Data destinations are the model's entities followed by its views, each prefixed with the
        // model name and a dot; services are the remoting destinations, and the full list puts
        // data before remoting.
        assertEquals(Arrays.asList("catalog.Product", "catalog.Category", "catalog.ProductNames"),
                call("LCDS_MODEL", "LISTMODELDATADESTINATIONS", "catalog"));
        assertEquals(Arrays.asList("catalog.ProductService"), call("LCDS_MODEL", "LISTMODELREMOTINGDESTINATIONS", "catalog"));
        assertEquals(Arrays.asList("catalog.Product", "catalog.Category", "catalog.ProductNames", "catalog.ProductService"),
                call("LCDS_MODEL", "LISTMODELDESTINATIONS", "catalog"));
    }

    @Test
    public void checkModelDependency() throws Exception {
        // Lists the models that depend on the given one, not the models it depends on.
        assertEquals(Arrays.asList("sales"), call("LCDS_MODEL", "CHECKMODELDEPENDENCY", "catalog"));
        assertEquals(Collections.emptyList(), call("LCDS_MODEL", "CHECKMODELDEPENDENCY", "sales"));
    }

    @Test
    public void modelIntrospectionTurnsModelXmlIntoModelText() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<model>\n"
                + "  <entity name=\"Order\" javaType=\"com.example.Order\" destination=\"orders\">\n"
                + "    <id name=\"id\" type=\"integer\" javaType=\"int\"/>\n"
                + "    <property name=\"lines\" type=\"OrderLine[]\" javaType=\"com.example.OrderLine[]\"/>\n"
                + "    <filter name=\"fill\" default=\"true\"/>\n"
                + "  </entity>\n</model>\n";
        // Model text keeps the names and types but drops the XML declaration, the javaType and
        // destination attributes, and the filters.
        assertEquals(Arrays.asList("<model>\n  <entity name=\"Order\">\n    <id name=\"id\" type=\"integer\"/>\n"
                + "    <property name=\"lines\" type=\"OrderLine[]\"/>\n  </entity>\n</model>\n"),
                call("LCDS_MODEL", "MODELINTROSPECTION", xml));
    }

    @Test
    public void redeployIsRefusedUnlessAskedForAndUndeployRemovesTheModel() throws Exception {
        // With the flag false, a second deploy under the same name is refused; TRUE, in any case,
        // replaces the model.
        call("LCDS_MODEL", "DEPLOY", "scratch", SALES, "false", "");
        assertEquals("Model \"scratch\" is already deployed", error("LCDS_MODEL", "DEPLOY", "scratch", CATALOG, "false", ""));
        assertEquals(Arrays.asList("OK"), call("LCDS_MODEL", "DEPLOY", "scratch", CATALOG, "TRUE", "recreate"));
        assertEquals(Arrays.asList(CATALOG), call("LCDS_MODEL", "GETMODEL", "scratch"));
        assertEquals(Arrays.asList("OK"), call("LCDS_MODEL", "UNDEPLOY", "scratch"));
        assertFalse(call("LCDS_MODEL", "LISTMODELS").contains("scratch"));
        // Undeploying also removes the model's destinations from the server.
        assertEquals("Destination (destinationId - scratch.Product) does not exist in the server",
                error("LCDS_DATASERVICE_INTROSPECTOR", "INTROSPECT", "scratch.Product"));
    }

    @Test
    public void anUnknownModelOrTextThatDoesNotParseIsAnError() throws Exception {
        String notDeployed = "Model \"nope\" is not deployed";
        // GETMODEL reports the name as not stored, while the other per-model operations report it
        // as not deployed.
        assertEquals("No model named \"nope\" is stored", error("LCDS_MODEL", "GETMODEL", "nope"));
        for (String operation : new String[] { "UNDEPLOY", "GETDDL", "LISTMODELDESTINATIONS", "LISTMODELDATADESTINATIONS",
                "LISTMODELREMOTINGDESTINATIONS", "CHECKMODELDEPENDENCY" }) {
            assertEquals(operation, notDeployed, error("LCDS_MODEL", operation, "nope", ""));
        }
        // A text that does not parse is refused before anything is deployed, so broken is not
        // listed afterwards.
        assertTrue(error("LCDS_MODEL", "DEPLOY", "broken", "<model>", "false", "").startsWith("The model does not parse: "));
        assertEquals("The model text has no <model> root element", error("LCDS_MODEL", "MODELINTROSPECTION", "<entity/>"));
        assertFalse(call("LCDS_MODEL", "LISTMODELS").contains("broken"));
    }

    @Test
    public void anUnsupportedOperationOrAMissingDeploymentServiceIsAnError() throws Exception {
        assertEquals("Unsupported model operation: PUBLISH", error("LCDS_MODEL", "publish"));

        // A LocalConnector serves requests in memory without a socket; the servlet here gets a
        // null broker so the test reaches the missing-service case.
        Server server = new Server();
        LocalConnector connector = new LocalConnector(server);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ModelServlet() {
            @Override
            protected MessageBroker getMessageBroker() {
                return null;
            }
        }), "/model");
        server.setHandler(context);
        server.start();
        try {
            // 10 is the length of LISTMODELS; the body is ASCII, so its length is also the
            // Content-Length in bytes.
            String body = "1:STR:10:LISTMODELS";
            String answer = connector.getResponse("POST /model HTTP/1.1\r\nHost: localhost\r\nContent-Length: " + body.length()
                    + "\r\nConnection: close\r\n\r\n" + body);
            // The error comes after the headers as -1: followed by the message.
            assertTrue(answer, answer.endsWith("\r\n\r\n-1:No model deployment service is available for the operation LISTMODELS"));
        } finally {
            // The server is stopped in finally so that a failed assertion does not leave it
            // running.
            server.stop();
        }
    }
}
