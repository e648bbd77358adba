/*
 * Checks LCDS_SERVER_INFO: DESTINATIONINFO returns the broker's services configuration as XML,
 * GETSWC returns a library file chosen by index or its locale bundle, and unknown operations are
 * refused.
 */
package flex.rds.server.servlet;

import static flex.rds.server.RdsTestServer.call;
import static flex.rds.server.RdsTestServer.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ServerInfoServletTest {

    @Test
    public void destinationInfoDescribesTheRunningBroker() throws Exception {
        String xml = call("LCDS_SERVER_INFO", "DESTINATIONINFO").get(0);
        assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<services-config>"));
        assertTrue(xml, xml.contains("<service id=\"data-service\" class=\"flex.data.DataService\">"));
        assertTrue(xml, xml.contains("<destination id=\"orders\">"));
        // The XML is indented with tabs, so the channel reference follows a newline and three
        // tabs.
        assertTrue(xml, xml.contains("<default-channels>\n\t\t\t<channel ref=\"my-amf\"/>"));
        assertTrue(xml, xml.contains("<channel-definition id=\"my-amf\" class=\"mx.messaging.channels.AMFChannel\">"));
    }

    @Test
    public void getSwcReturnsTheLibraryOfEachIndex() throws Exception {
        // Indices 0 to 3 each pick a library, and each test file reads "placeholder" followed by
        // its path; the operation name and the true flag are matched without regard to case.
        assertEquals(Arrays.asList("placeholder libs/fds.swc\n"), call("LCDS_SERVER_INFO", "GETSWC", "0"));
        assertEquals(Arrays.asList("placeholder libs/player/playerfds.swc\n"), call("LCDS_SERVER_INFO", "getswc", "1"));
        assertEquals(Arrays.asList("placeholder libs/air/airfds.swc\n"), call("LCDS_SERVER_INFO", "GETSWC", "2", "false"));
        // With the flag true, the locale bundle is returned, using en_US when no locale is given.
        assertEquals(Arrays.asList("placeholder locale/en_US/player/playerfds_rb.swc\n"),
                call("LCDS_SERVER_INFO", "GETSWC", "1", "true"));
        assertEquals(Arrays.asList("placeholder locale/en_US/fiber_rb.swc\n"),
                call("LCDS_SERVER_INFO", "GETSWC", "3", "TRUE", "en_US"));
    }

    @Test
    public void getSwcRefusesAnInvalidIndexOrLocale() throws Exception {
        assertEquals("Invalid key for swc retrieval: 4", error("LCDS_SERVER_INFO", "GETSWC", "4"));
        // A non-numeric index is reported as key -1, and 4 is past the last valid index.
        assertEquals("Invalid key for swc retrieval: -1", error("LCDS_SERVER_INFO", "GETSWC", "x"));
        // A locale such as .. is refused before any path is built.
        assertEquals("Invalid locale for swc retrieval: ..", error("LCDS_SERVER_INFO", "GETSWC", "0", "true", ".."));
        // A valid locale with no file is reported with the bundle's full web-app path.
        assertEquals("Swc for retrieval not found: /WEB-INF/flex/locale/fr_FR/fds_rb.swc",
                error("LCDS_SERVER_INFO", "GETSWC", "0", "true", "fr_FR"));
    }

    @Test
    public void anUnknownOperationIsAnError() throws Exception {
        assertEquals("Unsupported operation: NOPE", error("LCDS_SERVER_INFO", "nope"));
    }
}
