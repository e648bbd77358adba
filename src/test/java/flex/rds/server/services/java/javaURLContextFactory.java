/*
 * Serves the tests a JNDI tree built from one sorted map: both InitialContext and "java:" URL
 * lookups start at a root Context proxy with an empty prefix. Each lookup or listing appends its
 * argument to the proxy's prefix and searches the map's keys. A full name that is a key gives its
 * object, and a name that is a prefix of longer keys gives a child proxy with that prefix. The
 * tree is therefore derived on every call from the current contents of BINDINGS.
 */
package flex.rds.server.services.java;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.ObjectFactory;

/**
 * The tests' own JNDI tree, for plain names and for "java:" names: BINDINGS maps full names to
 * objects, and every name that has bindings below it is a context.
 */
public class javaURLContextFactory implements InitialContextFactory, ObjectFactory {

    /**
     * TreeMap keeps the keys sorted, so listings come out in key order; the map is static and
     * mutable, shared by all contexts and all tests.
     */
    public static final Map<String, Object> BINDINGS = new TreeMap<String, Object>();

    /**
     * The environment that makes an InitialContext use this tree.
     */
    public static Hashtable<String, String> environment() {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, javaURLContextFactory.class.getName());
        // By the JNDI URL-context convention, "java:" names are served by
        // flex.rds.server.services.java.javaURLContextFactory, which is why this class has that
        // package and that name.
        env.put(Context.URL_PKG_PREFIXES, "flex.rds.server.services");
        return env;
    }

    public Context getInitialContext(Hashtable<?, ?> environment) {
        return context("");
    }

    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) {
        // Returns the root whatever the URL, so a "java:" name is looked up in full; for example,
        // java:comp/env/jdbc/base is itself the map key.
        return context("");
    }

    private static Context context(String prefix) {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    // Example: from the root, lookup("java:comp/env") matches no key but is a
                    // prefix of java:comp/env/jdbc/base, so it gives context("java:comp/env/"),
                    // where lookup("jdbc/base") rebuilds the full key.
                    case "lookup":
                        String name = prefix + args[0];
                        if (BINDINGS.containsKey(name)) {
                            return BINDINGS.get(name);
                        }
                        if (children(asPrefix(name)).isEmpty()) {
                            throw new NameNotFoundException(name);
                        }
                        return context(asPrefix(name));
                    case "listBindings":
                        // An unknown name lists as an empty enumeration rather than throwing.
                        String listed = asPrefix(prefix + args[0]);
                        List<Binding> bindings = new ArrayList<Binding>();
                        for (String child : children(listed)) {
                            // A name that is both a key and a prefix of other keys is listed as
                            // its bound object.
                            Object o = BINDINGS.containsKey(listed + child) ? BINDINGS.get(listed + child)
                                    : context(listed + child + "/");
                            bindings.add(new Binding(child, o));
                        }
                        return enumeration(bindings.iterator());
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    // Every other Context method, close included, does nothing and returns null.
                    default:
                        return null;
                    }
                });
    }

    private static NamingEnumeration<Binding> enumeration(final Iterator<Binding> it) {
        return new NamingEnumeration<Binding>() {
            public boolean hasMore() {
                return it.hasNext();
            }

            public Binding next() {
                return it.next();
            }

            public boolean hasMoreElements() {
                return it.hasNext();
            }

            public Binding nextElement() {
                return it.next();
            }

            public void close() {
            }
        };
    }

    private static String asPrefix(String name) {
        // Names ending in ':' are kept as they are, so under "java:" the first segment follows
        // directly; java:/comp/env/... therefore has an empty first segment, which lists as the
        // child "" with context "java:/".
        return name.isEmpty() || name.endsWith("/") || name.endsWith(":") ? name : name + "/";
    }

    private static List<String> children(String prefix) {
        List<String> children = new ArrayList<String>();
        // Keys are scanned in sorted order, and the first path segment after the prefix is kept
        // once; with the empty root prefix every key matches, giving segments such as "java:comp"
        // and "jdbc".
        for (String key : BINDINGS.keySet()) {
            if (key.startsWith(prefix)) {
                String child = key.substring(prefix.length()).split("/")[0];
                if (!children.contains(child)) {
                    children.add(child);
                }
            }
        }
        return children;
    }
}
