/*
 * Checks the DBFUNCS servlet through the test server: listing data sources with an empty name,
 * listing the tables of one data source, and the errors for an unknown data source or operation.
 */
package flex.rds.server.servlet;

import static flex.rds.server.RdsTestServer.call;
import static flex.rds.server.RdsTestServer.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DbFuncsServletTest {

    @Test
    public void dsnInfoListsTheDataSourceAndTableInfoItsTables() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps H2's in-memory rdsdb alive after this connection closes, so the
        // servlet sees the table; IF NOT EXISTS lets the test run again in the same JVM.
        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:rdsdb;DB_CLOSE_DELAY=-1", "sa", "")) {
            con.createStatement().execute("CREATE TABLE IF NOT EXISTS CUSTOMER (ID INT PRIMARY KEY)");
        }
        List<String> names = call("DBFUNCS", "", "DSNINFO");
        assertEquals(Arrays.asList("java:comp/env/jdbc/rdsdb"), names);
        List<String> tables = call("DBFUNCS", names.get(0), "tableinfo");
        // Each row is a quoted, comma-separated catalog, schema, table name and type; the
        // lower-case operation name is accepted.
        assertTrue(tables.toString(), tables.contains("\"RDSDB\",\"PUBLIC\",\"CUSTOMER\",\"BASE TABLE\""));
        assertTrue(tables.toString(), tables.contains("\"RDSDB\",\"PUBLIC\",\"PRODUCT\",\"BASE TABLE\""));
    }

    @Test
    public void anUnknownDataSourceOrOperationIsAnError() throws Exception {
        assertEquals("Unable to locate the data source jdbc/none", error("DBFUNCS", "jdbc/none", "TABLEINFO"));
        // The operation name is upper-cased before it is checked, so "drop" is reported as DROP.
        assertEquals("Unsupported operation: DROP", error("DBFUNCS", "", "drop"));
    }
}
