/*
 * Checks how DataSourceService picks a JNDI namespace root from a server-info string or a
 * non-blank override, lists the data sources bound under that root, and resolves one by name. Each
 * test runs against a fresh in-memory JNDI tree held in javaURLContextFactory.BINDINGS, which the
 * service reaches through the environment that service() puts in place of its own.
 */
package flex.rds.server.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import flex.rds.server.services.java.javaURLContextFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

import javax.servlet.ServletException;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Before;
import org.junit.Test;

public class DataSourceServiceTest {

    /**
     * One shared instance is bound under two names, so assertSame can tell that a lookup returned
     * the bound object itself.
     */
    private static final JdbcDataSource DS = new JdbcDataSource();

    @Before
    public void bindDataSources() {
        // BINDINGS is static and tests add to it (the Tomcat test binds a fourth name), so it is
        // emptied before each test to keep the tests independent.
        javaURLContextFactory.BINDINGS.clear();
        javaURLContextFactory.BINDINGS.put("jdbc/blank", DS);
        javaURLContextFactory.BINDINGS.put("java:comp/env/jdbc/base", DS);
        // A bound value that is not a DataSource: jetty lists only jdbc/base, and looking this
        // name up fails the same way a missing name does.
        javaURLContextFactory.BINDINGS.put("java:comp/env/jdbc/text", "not a data source");
    }

    private static DataSourceService service(String serverInfo, String override) {
        return new DataSourceService(serverInfo, override) {
            @Override
            protected Hashtable getJNDIenv() {
                return javaURLContextFactory.environment();
            }
        };
    }

    @Test
    public void eachServerTypeListsUnderItsNamespaceRoot() {
        assertEquals(Arrays.asList("jdbc/blank"), service("WebLogic Server 12.2", null).getDataSources());
        assertEquals(Arrays.asList("jdbc/blank"), service("IBM WebSphere/8.5", null).getDataSources());
        assertEquals(Arrays.asList("java:comp/env/jdbc/base"), service("jetty/9.4", null).getDataSources());
        // A server string that matches none of the known types lists nothing rather than failing.
        assertEquals(Collections.emptyList(), service("ApacheSling/2.0", null).getDataSources());
    }

    @Test
    public void aNonBlankOverrideWinsOverTheServerInfo() {
        // The override is trimmed before matching, and a blank override falls back to the server
        // info.
        assertEquals(Arrays.asList("jdbc/blank"), service("jetty/9.4", " WebLogic ").getDataSources());
        assertEquals(Arrays.asList("jdbc/blank"), service("WebLogic Server", "  ").getDataSources());
    }

    @Test
    public void tomcatLooksUnderJavaOnlyWhenItsRootHoldsNone() {
        assertEquals(Arrays.asList("java:comp/env/jdbc/base"), service("Apache Tomcat/9.0", null).getDataSources());
        // While nothing was under java:/comp/env, the java:comp/env name was listed; once a name
        // is bound there, only that name is listed.
        javaURLContextFactory.BINDINGS.put("java:/comp/env/jdbc/tomcat", DS);
        assertEquals(Arrays.asList("java:/comp/env/jdbc/tomcat"), service("Apache Tomcat/9.0", null).getDataSources());
    }

    @Test
    public void aNameIsFoundAsGivenOrUnderTheNamespaceRoot() throws Exception {
        DataSourceService service = service("jetty/9.4", null);
        assertSame(DS, service.getDataSource("java:comp/env/jdbc/base"));
        // A name given relative to the root resolves as well, and so does a plain one.
        assertSame(DS, service.getDataSource("comp/env/jdbc/base"));
        assertSame(DS, service.getDataSource("jdbc/blank"));
        for (String name : new String[] { "comp/env/jdbc/none", "comp/env/jdbc/text" }) {
            try {
                service.getDataSource(name);
                throw new AssertionError(name + " was found");
            } catch (ServletException e) {
                assertEquals("Unable to locate the data source " + name, e.getMessage());
            }
        }
    }
}
