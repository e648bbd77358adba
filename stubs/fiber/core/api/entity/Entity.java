// Stand-in for the model host's Entity: a name, its id and property types by name.
package fiber.core.api.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class Entity {

    private String name;
    private Map<String, String> ids = new LinkedHashMap<String, String>();
    private Map<String, String> properties = new LinkedHashMap<String, String>();

    public Entity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getIds() {
        return ids;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
