/*
 * Checks the model XML that LCDS_DATASERVICE_INTROSPECTOR builds from the destinations configured
 * for the test server and the classes in Fixtures. INTROSPECT and INTROSPECTBYNAME describe a
 * destination's item class as an entity, plus one entity for each type it reaches. Answers are
 * compared as exact text, so spacing, attribute order and entity order all count. Deployed models
 * are introspected through the same operation, and failures come back as messages whose wording
 * differs by operation.
 */
package flex.rds.server.servlet;

import static flex.rds.server.RdsTestServer.call;
import static flex.rds.server.RdsTestServer.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class FBDataServicesServletTest {

    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<model>\n";
    /**
     * Address has no destination attribute: it is reached only as Order's shipTo.
     */
    private static final String ADDRESS = "  <entity name=\"Address\" javaType=\"flex.rds.server.servlet.Fixtures.Address\">\n"
            + "    <property name=\"city\" type=\"string\" javaType=\"java.lang.String\"/>\n  </entity>\n";
    /**
     * OrderLine carries its own destination attribute, and its int field number is written as the
     * id.
     */
    private static final String ORDER_LINE = "  <entity name=\"OrderLine\" javaType=\"flex.rds.server.servlet.Fixtures.OrderLine\""
            + " destination=\"lines\">\n    <id name=\"number\" type=\"integer\" javaType=\"int\"/>\n"
            + "    <property name=\"product\" type=\"string\" javaType=\"java.lang.String\"/>\n"
            + "    <filter name=\"fill\" default=\"true\"/>\n  </entity>\n";

    private static String introspect(String operation, String destination) throws Exception {
        // The model is read from the first string of the answer.
        return call("LCDS_DATASERVICE_INTROSPECTOR", operation, destination).get(0);
    }

    @Test
    public void introspectDescribesADestinationWithItsAssociations() throws Exception {
        String xml = introspect("INTROSPECT", "orders");
        // The associated Address is written before the requested Order entity, and OrderLine comes
        // after it.
        assertTrue(xml, xml.startsWith(HEAD + ADDRESS
                + "  <entity name=\"Order\" javaType=\"flex.rds.server.servlet.Fixtures.Order\" destination=\"orders\">\n"));
        assertTrue(xml, xml.contains("    <id name=\"id\" type=\"integer\" javaType=\"int\"/>\n"));
        // Order.lines is declared Object[] in Fixtures, yet the model types it OrderLine[]; shipTo
        // is a private field, read through its public getter.
        assertTrue(xml, xml.contains("    <property name=\"lines\" type=\"OrderLine[]\" javaType=\"flex.rds.server.servlet.Fixtures.OrderLine[]\"/>\n"));
        assertTrue(xml, xml.contains("    <property name=\"shipTo\" type=\"Address\" javaType=\"flex.rds.server.servlet.Fixtures.Address\"/>\n"));
        // Configured filters are listed with the positional argument names arg0 and arg1 and their
        // types, with the boxed Integer mapping to integer; no default fill filter appears for
        // Order.
        assertTrue(xml, xml.endsWith("    <filter name=\"byCustomer\">\n"
                + "      <argument name=\"arg0\" type=\"string\" javaType=\"java.lang.String\"/>\n"
                + "      <argument name=\"arg1\" type=\"integer\" javaType=\"java.lang.Integer\"/>\n"
                + "    </filter>\n    <filter name=\"all\"/>\n  </entity>\n" + ORDER_LINE + "</model>\n"));
    }

    @Test
    public void anItemClassReachedThroughAnArrayIsIntrospectedAsItsDestination() throws Exception {
        String xml = introspect("INTROSPECT", "shelves");
        // Requested through shelves, the model starts with Book under its own books destination,
        // and the getSequel getter gives it a property typed Book.
        assertTrue(xml, xml.startsWith(HEAD + "  <entity name=\"Book\" javaType=\"flex.rds.server.servlet.Fixtures.Book\" destination=\"books\">\n"
                + "    <property name=\"sequel\" type=\"Book\" javaType=\"flex.rds.server.servlet.Fixtures.Book\"/>\n"
                + "    <filter name=\"fill\" default=\"true\"/>\n  </entity>\n"));
    }

    @Test
    public void destinationsThatShareAnItemClassAreEachIntrospected() throws Exception {
        for (String destination : Arrays.asList("categories", "topCategories")) {
            // The whole text is compared, so each destination gets exactly one Category entity
            // carrying its own destination name, with the self-referencing children array typed
            // Category[].
            assertEquals(HEAD + "  <entity name=\"Category\" javaType=\"flex.rds.server.servlet.Fixtures.Category\" destination=\"" + destination + "\">\n"
                    + "    <property name=\"children\" type=\"Category[]\" javaType=\"flex.rds.server.servlet.Fixtures.Category[]\"/>\n"
                    + "    <filter name=\"fill\" default=\"true\"/>\n  </entity>\n</model>\n", introspect("INTROSPECT", destination));
        }
    }

    @Test
    public void overloadedFillMethodsGiveTheDefaultFill() throws Exception {
        // The overloaded fill methods give only the default fill filter, with no named filter per
        // overload.
        assertEquals(HEAD + "  <entity name=\"Customer\" javaType=\"flex.rds.server.servlet.Fixtures.Customer\" destination=\"overloaded\">\n"
                + "    <property name=\"name\" type=\"string\" javaType=\"java.lang.String\"/>\n"
                + "    <filter name=\"fill\" default=\"true\"/>\n  </entity>\n</model>\n", introspect("INTROSPECT", "overloaded"));
    }

    @Test
    public void introspectByNameDescribesADestinationThroughTheTypeIntrospector() throws Exception {
        String xml = introspect("introspectByName", "orders");
        assertTrue(xml, xml.startsWith(HEAD + ADDRESS));
        // Through the type introspector, lines is typed OrderLine rather than OrderLine[], and the
        // entity before OrderLine ends with only the default fill filter.
        assertTrue(xml, xml.contains("    <property name=\"lines\" type=\"OrderLine\" javaType=\"flex.rds.server.servlet.Fixtures.OrderLine\"/>\n"));
        assertTrue(xml, xml.endsWith("    <filter name=\"fill\" default=\"true\"/>\n  </entity>\n" + ORDER_LINE + "</model>\n"));
    }

    @Test
    public void introspectOfADeployedModelsDestinationGivesItsTypeAndWhatItRefersTo() throws Exception {
        // Deploying "store" makes its entities and views reachable as destinations named
        // store.<name>.
        call("LCDS_MODEL", "DEPLOY", "store", ModelServletTest.CATALOG, "true", "");
        // A model destination's answer has no XML declaration and no javaType or destination
        // attributes; Product brings in Category, which it refers to, but not the view or the
        // service.
        assertEquals("<model>\n  <entity name=\"Product\">\n    <id name=\"id\" type=\"integer\"/>\n"
                + "    <property name=\"name\" type=\"string\"/>\n    <property name=\"category\" type=\"Category\"/>\n  </entity>\n"
                + "  <entity name=\"Category\">\n    <id name=\"id\" type=\"integer\"/>\n  </entity>\n</model>\n",
                introspect("INTROSPECT", "store.Product"));
        // A view is written as a view element on its own.
        assertEquals("<model>\n  <view name=\"ProductNames\">\n    <property name=\"name\" type=\"string\"/>\n  </view>\n</model>\n",
                introspect("INTROSPECT", "store.ProductNames"));
    }

    @Test
    public void destinationsThatCanNotBeIntrospectedAreErrors() throws Exception {
        for (String operation : Arrays.asList("INTROSPECT", "INTROSPECTBYNAME")) {
            // The two operations word the same failures differently, so each message is checked
            // character for character.
            assertEquals("Destination (destinationId - none) does not exist in the server",
                    error("LCDS_DATASERVICE_INTROSPECTOR", operation, "none"));
        }
        assertEquals("Destination(destinationId=noItemClass) can not be introspected because itemClass is not set",
                error("LCDS_DATASERVICE_INTROSPECTOR", "INTROSPECT", "noItemClass"));
        assertEquals("Destination(destinationId=mapItems) can not be introspected because itemClass java.util.HashMap is not an entity type",
                error("LCDS_DATASERVICE_INTROSPECTOR", "INTROSPECT", "mapItems"));
        assertEquals("Destination (destinationId - mapItems) can not be introspected because its item class java.util.HashMap is not an entity type",
                error("LCDS_DATASERVICE_INTROSPECTOR", "INTROSPECTBYNAME", "mapItems"));
        assertEquals("Destination (destinationId - noItemClass) can not be introspected because its item class null is not an entity type",
                error("LCDS_DATASERVICE_INTROSPECTOR", "INTROSPECTBYNAME", "noItemClass"));
        assertEquals("Destination(destinationId=badIdentity) can not be introspected because identity property: missing can not be located",
                error("LCDS_DATASERVICE_INTROSPECTOR", "INTROSPECT", "badIdentity"));
        assertEquals("Identity property missing of Destionation: badIdentity can not be located",
                error("LCDS_DATASERVICE_INTROSPECTOR", "INTROSPECTBYNAME", "badIdentity"));
        assertEquals("Destination(destinationId=noFilter) can not be introspected because no filter is configured for the destination",
                error("LCDS_DATASERVICE_INTROSPECTOR", "INTROSPECT", "noFilter"));
        // The unknown operation is reported upper-cased.
        assertEquals("Unsupported operation: DESCRIBE", error("LCDS_DATASERVICE_INTROSPECTOR", "describe", "orders"));
    }
}
