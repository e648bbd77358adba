// Stand-in for the data services host's JavaAdapter: reads the fill methods that its destination
// declares under server/fill-method (name, and params as comma separated class names) and
// answers no messages.
package flex.data.adapters;

import flex.messaging.config.ConfigMap;
import flex.messaging.messages.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JavaAdapter extends BaseDataAdapter {

    private List<FillMethod> fillMethods = new ArrayList<FillMethod>();

    @Override
    public void initialize(String id, ConfigMap properties) {
        super.initialize(id, properties);
        ConfigMap server = properties == null ? null : properties.getPropertyAsMap("server", null);
        if (server == null) {
            return;
        }
        for (Object o : server.getPropertyAsList("fill-method", Collections.EMPTY_LIST)) {
            ConfigMap fillMethod = (ConfigMap) o;
            List<Class<?>> argTypes = new ArrayList<Class<?>>();
            for (String param : fillMethod.getPropertyAsString("params", "").split(",")) {
                if (!param.trim().isEmpty()) {
                    argTypes.add(loadClass(param.trim()));
                }
            }
            fillMethods.add(new FillMethod(fillMethod.getProperty("name"), argTypes));
        }
    }

    private static Class<?> loadClass(String name) {
        try {
            return Class.forName(name, false, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Fill method parameter class not found: " + name, e);
        }
    }

    public List getFillMethods() {
        return fillMethods;
    }

    /**
     * Throws here, while the host's JavaAdapter handles data messages by calling its assembler.
     */
    @Override
    public Object invoke(Message message) {
        throw new UnsupportedOperationException("The java adapter stand-in answers no messages");
    }
}
