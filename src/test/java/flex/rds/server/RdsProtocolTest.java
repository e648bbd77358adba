/*
 * Checks the RDS wire format end to end against the test server: byte-counted item lengths, the
 * shape of a normal answer, and the error answers for unknown actions and malformed bodies.
 */
package flex.rds.server;

import static flex.rds.server.RdsTestServer.error;
import static flex.rds.server.RdsTestServer.send;
import static flex.rds.server.RdsTestServer.sendBody;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class RdsProtocolTest {

    @Test
    public void itemLengthsAreCountedInBytes() throws Exception {
        // A length counted in characters would cut the second item short.
        assertEquals("Unable to locate the data source Grüße-€", error("DBFUNCS", "Grüße-€", "TABLEINFO"));
    }

    @Test
    public void anAnswerListsItsItemsWithTheirByteLengths() throws Exception {
        String answer = new String(send("lcds_server_info", "GETSWC", "0", "false", "en_US", "user", "pw"), StandardCharsets.UTF_8);
        // The answer is one item of 25 bytes, counting the trailing newline.
        assertEquals("1:25:placeholder libs/fds.swc\n", answer);
    }

    @Test
    public void anUnknownActionIsAnError() throws Exception {
        assertEquals("Unknown RDS command: NOSUCH", error("NOSUCH", "DSNINFO"));
    }

    @Test
    public void aMalformedBodyIsAnError() throws Exception {
        assertEquals("-1:Malformed RDS request: ':' expected",
                new String(sendBody("LCDS_SERVER_INFO", "2:STR:6:GETSWCSTR:1"), StandardCharsets.UTF_8));
        assertEquals("-1:Malformed RDS request: item 1 is longer than the body",
                new String(sendBody("LCDS_SERVER_INFO", "2:STR:6:GETSWCSTR:9:0"), StandardCharsets.UTF_8));
    }
}
