package flex.rds.server.services;

import flex.messaging.util.StringUtils;
import flex.rds.server.util.JNDIUtils;
import flex.rds.server.util.RB;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.sql.DataSource;
import javax.sql.XADataSource;

/**
 * Service to look up data source names and data sources.
 *
 */
public class DataSourceService
{
	boolean runningInsideSling;

    private static final String TOMCAT_SERVER_STRING = "Tomcat";
    private static final String WEB_SPHERE_SERVER_STRING = "WebSphere";
    private static final String WEB_LOGIC_SERVER_STRING = "WebLogic";
    private static final String SLING_SERVER_STRING = "ApacheSling";
    private static final String NET_WEAVER_SERVER_STRING = "NetWeaver";

    private enum Servers
    {
        WEBSPHERE, WEBLOGIC, TOMCAT, SLING, NETWEAVER, UNKNOWN
    };

    /**
     * Namespace roots are prepended to every name found while walking the JNDI tree, so a returned
     * name can be looked up directly.
     */
    protected static String BASE_NAMESPACE_LOOKUP = "java:";
    protected static String COMMON_NAMESPACE_LOOKUP = "java:/comp/env/jdbc/";
    protected static String BLANK_NAMESPACE_LOOKUP = "";
    protected static String JDBC_NAMESPACE = "jdbc";

    private String namespaceRoot;
    private Servers server;

    public DataSourceService(String serverInfo, String overrideParamValue)
    {
        determineAppServerType(serverInfo, overrideParamValue);
    }

    /**
     * @return Hashtable to use to set the JNDI environment, or null if the
     *         default environment should be used.
     */
    protected Hashtable getJNDIenv()
    {
        Hashtable env = null;

        // When running in Sling on WebSphere, use the WebSphere naming
        // context factory
        if (runningInsideSling && server == Servers.WEBSPHERE)
        {
            env = new Hashtable();
            env.put("java.naming.factory.initial", "com.ibm.websphere.naming.WsnInitialContextFactory");
        }

        return env;
    }

    /**
     * Picks the namespace root once from the detected server type; a root already set, including
     * one changed by getDataSources, is kept.
     */
    protected void setupNamespaceRoot()
    {
        if (namespaceRoot != null)
        {
            return;
        }

        if (server == Servers.TOMCAT)
        {
            namespaceRoot = COMMON_NAMESPACE_LOOKUP;
        }
        else if (server == Servers.SLING)
        {
            namespaceRoot = COMMON_NAMESPACE_LOOKUP;
        }
        else if (server == Servers.NETWEAVER)
        {
            namespaceRoot = BLANK_NAMESPACE_LOOKUP;
        }
        else if (server == Servers.WEBLOGIC || server == Servers.WEBSPHERE)
        {
            namespaceRoot = BLANK_NAMESPACE_LOOKUP;
        }
        else
        {
            namespaceRoot = BASE_NAMESPACE_LOOKUP;
        }
    }

    /**
     * Walks the bindings depth first and adds the full name of each DataSource or XADataSource
     * found. A NamingException stops this level and keeps the names already gathered.
     */
    protected void lookupLoop(Context ctx, NamingEnumeration<Binding> ne, List<String> lookup,String prefix)
    {
        setupNamespaceRoot();

        try
        {
            while (ne.hasMore())
            {
                Binding b = ne.next();

                Object o = JNDIUtils.lookup(namespaceRoot + prefix + b.getName(), ctx);
                if ((o instanceof DataSource) || (o instanceof XADataSource))
                {
                    lookup.add(namespaceRoot + prefix + b.getName());
                }
                else if (o instanceof Context)
                {
                    // Skip a nested context that is the same as the one being
                    // searched, or that cannot be compared
                    try
                    {
                        if (ctx.equals(o))
                        {
                            continue;
                        }
                    }
                    catch (Throwable t)
                    {
                        continue;
                    }
                    String nameToCheck = b.getName();
                    boolean goIntoContext = true;

                    // On WebSphere only "jdbc" contexts are entered, and on WebLogic only "comp",
                    // "env" and "jdbc"; other servers enter every context.
                    if (server == Servers.WEBSPHERE)
                    {
                        goIntoContext = JDBC_NAMESPACE.equalsIgnoreCase(nameToCheck);
                    }
                    else if (server == Servers.WEBLOGIC)
                    {
                        goIntoContext = "comp".equalsIgnoreCase(nameToCheck) || "env".equalsIgnoreCase(nameToCheck)
                                        || JDBC_NAMESPACE.equalsIgnoreCase(nameToCheck);
                    }

                    if (goIntoContext)
                    {
                        try
                        {
                            // Guard against infinite recursion: stop once the
                            // prefix is the same name repeated three times.
                            StringBuilder sb = new StringBuilder();
                            // For a binding named "jdbc" the walk stops once the prefix is
                            // "jdbc/jdbc/jdbc/".
                            sb.append(b.getName()).append('/').append(b.getName()).append('/').append(b.getName())
                              .append('/');
                            if (!prefix.equals(sb.toString()))
                            {
                                // Lists the child context with an empty name, while lookups still
                                // go through the root context with the grown prefix.
                                lookupLoop(ctx, ((Context)o).listBindings(""), lookup,prefix + b.getName() + "/");
                            }
                        }
                        catch (Throwable t)
                        {
                            // Ignore contexts whose bindings cannot be listed
                        }
                    }
                }
            }
        }
        catch (NamingException ex)
        {
            // Do Nothing
        }
    }


    /**
     * Retrieves a List of valid JNDI DataSources
     */
    public List<String> getDataSources()
    {
        // On Sling the names come from the Sling data source utility
        if (server == Servers.SLING)
        {
            // Sling names come from the utility class rather than from JNDI.
            return getSlingDataSources();
        }

        List<String> result = new ArrayList<String>();
        Context ctx = null;

        setupNamespaceRoot();

        try
        {
            NamingEnumeration<Binding> ne;
            try
            {
                Hashtable env = getJNDIenv();
                ctx = JNDIUtils.getContext(env);
                ne = ctx.listBindings(namespaceRoot);
                // Names start with no prefix, so for Tomcat a top-level binding "myDS" becomes
                // "java:/comp/env/jdbc/myDS".
                String basePrefix = "";

                // Any failure to get the context or list the root returns an empty list rather
                // than an error.
                lookupLoop(ctx, ne, result, basePrefix);
            }
            catch (Exception nex)
            {
                // Won't bubble this out - if we can't find any then just
                // continue on with an empty list
                return result;
            }

            boolean tryLookupAgain = false;

            String oldNamespaceRoot = namespaceRoot;

            // A second pass under "java:" runs only when nothing was found and the server is
            // WebLogic or the root was the common Tomcat style root.
            if (result.isEmpty() && (server == Servers.WEBLOGIC || namespaceRoot.equals(COMMON_NAMESPACE_LOOKUP)))
            {
                tryLookupAgain = true;
                // Run lookup again using the alternate namespace root
                namespaceRoot = BASE_NAMESPACE_LOOKUP;
            }

            if (tryLookupAgain)
            {
                try
                {
                    ne = ctx.listBindings(namespaceRoot);

                    lookupLoop(ctx, ne, result,"");

                    // If nothing found then go back to the old root. That way
                    // the error message will be more meaningful
                    if (result.isEmpty())
                    {
                        // Restoring the old root also affects the prefix that getDataSource adds
                        // later.
                        namespaceRoot = oldNamespaceRoot;
                    }
                }
                catch (Throwable nex)
                {
                    // Continue and return the data sources that were found
                }
            }

            return result;
        }
        finally
        {
            // Closed on every path, including the early return above.
            JNDIUtils.close(ctx);
        }
    }

    /**
     * Use reflection to call into the Sling code to get a list of data sources.
     *
     * return list of data sources found or an empty List if not found. The List
     *        will never be null.
     */
    protected List<String> getSlingDataSources()
    {
        List<String> result = new ArrayList<String>();

        try
        {
            // The utility class is only available when running on Sling, so
            // it is loaded and called dynamically
            Class utilClass = Class.forName("com.adobe.dataservices.rds.server.util.DatasourceUtil");

            Method m = utilClass.getMethod("getDatasourceNames");

            // The method is invoked with the class object as its target, so it is expected to be
            // static.
            Object dsNames = m.invoke(utilClass);

            // Add the data sources to the table to return
            if (dsNames instanceof List)
            {
                List sourceNames = (List)dsNames;
                for (Object nameToAdd : sourceNames)
                {
                    // Each entry is stored through toString; a null entry throws and is caught
                    // below, leaving only the names added before it.
                    result.add(nameToAdd.toString());
                }
            }
        }
        catch (Exception ex)
        {
            // Intentionally empty
            // For any exception, return an empty list.
        }
        return result;
    }

    /**
     * Get the data source from the jndi name.
     *
     * The name is first looked up as given. If no data source is found, the
     * namespace root is prepended and the lookup is tried again.
     *
     * @throws ServletException
     *             Thrown if it can't be found
     *
     */
    public Object getDataSource(String dsn) throws ServletException
    {
        Context ctx = null;
        Object jds = null;

        setupNamespaceRoot();

        try
        {
            ctx = JNDIUtils.getContext(getJNDIenv());
            // First try to find it with the unmodified JNDI name
            try
            {
                jds = JNDIUtils.getJNDIDataSource(dsn, ctx);
            }
            catch (NamingException ne)
            {
                // Didn't find it with the unmodified name. Try
                // prepending the namespace root
            }

            if (jds == null)
            {
                try
                {
                    jds = JNDIUtils.getJNDIDataSource(namespaceRoot + dsn, ctx);
                }
                catch (NamingException ne)
                {
                    // We can't find it
                }
            }
        }
        finally
        {
            JNDIUtils.close(ctx);
        }

        // Both a not found name and a failed lookup end in the same ServletException naming the
        // requested data source.
        if (jds == null)
        {
            throw new ServletException(RB.getString(this, "DataSourceService.ErrorLocatingDataSource", dsn));
        }

        return jds;
    }

    /**
     * Determine the application server type we're running on, so we can extract
     * the appropriate information.
     *
     * @param serverinfo
     *            The string of information from
     *            ServletContext.getServerInfo().
     * @param overrideParamValue
     *            Value to use instead of serverinfo on application
     *            containers that don't correctly implement getServerInfo()
     */
    private void determineAppServerType(String serverinfo, String overrideParamValue)
    {
        String actualServerInfo = serverinfo;

        // A blank override is ignored, so the server info from the container is used instead.
        if (overrideParamValue != null)
        {
            overrideParamValue = overrideParamValue.trim();
            if (!StringUtils.isEmpty(overrideParamValue))
            {
                actualServerInfo = overrideParamValue;
            }
        }

        if (actualServerInfo == null)
        {
            server = Servers.UNKNOWN;
            return;
        }

        // Sling is only noted here; the server type below can still be WebLogic, WebSphere or
        // Tomcat, which getJNDIenv uses for Sling on WebSphere.
        if (actualServerInfo.indexOf(SLING_SERVER_STRING) != -1)
        {
            runningInsideSling = true;
        }

        // Order matters: the first matching substring wins, and the checks are case sensitive.
        if (actualServerInfo.indexOf(WEB_LOGIC_SERVER_STRING) != -1)
        {
            server = Servers.WEBLOGIC;
            return;
        }

        if (actualServerInfo.indexOf(WEB_SPHERE_SERVER_STRING) != -1)
        {
            server = Servers.WEBSPHERE;
            return;
        }

        if (actualServerInfo.indexOf(TOMCAT_SERVER_STRING) != -1)
        {
            server = Servers.TOMCAT;
            return;
        }

        // Sling can run on top of another app server, so it is only
        // chosen when none of the servers above matched
        if (runningInsideSling)
        {
            server = Servers.SLING;
            return;
        }

        if (actualServerInfo.indexOf(NET_WEAVER_SERVER_STRING) != -1)
        {
            server = Servers.NETWEAVER;
            return;
        }

        server = Servers.UNKNOWN;
    }
}
