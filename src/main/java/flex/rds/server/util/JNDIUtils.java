package flex.rds.server.util;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.sql.XADataSource;

/**
 * JNDI helpers for the data source lookups.
 */
public class JNDIUtils {

    /**
     * @return an InitialContext on env, or on the default environment when env is null; null when
     *         none can be created
     */
    public static Context getContext(Hashtable env) {
        try {
            return env == null ? new InitialContext() : new InitialContext(env);
        } catch (NamingException e) {
            // Callers get null instead of a NamingException and must check for it.
            return null;
        }
    }

    /**
     * @return the object bound to name, or null when the lookup fails
     */
    public static Object lookup(String name, Context ctx) {
        try {
            // ctx must not be null. The NullPointerException that follows is not caught.
            return ctx.lookup(name);
        } catch (NamingException e) {
            return null;
        }
    }

    /**
     * @return the DataSource or XADataSource bound to name, else null
     */
    public static Object getJNDIDataSource(String name, Context ctx) throws NamingException {
        // Unlike lookup, a failed lookup here throws NamingException. Only a bound object of
        // another type gives null.
        Object o = ctx.lookup(name);
        return (o instanceof DataSource || o instanceof XADataSource) ? o : null;
    }

    public static void close(Context ctx) {
        if (ctx != null) {
            try {
                // A failure to close is ignored, so this can be called from finally blocks.
                ctx.close();
            } catch (NamingException e) {
                // nothing to do
            }
        }
    }
}
