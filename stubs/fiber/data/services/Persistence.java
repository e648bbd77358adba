// Stand-in for the model host's model store: the deployed model texts by name, kept in memory
// for the life of the server.
package fiber.data.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Persistence {

    private Map<String, String> models = new TreeMap<String, String>();

    public synchronized String load(String name) throws PersistenceException {
        String fml = models.get(name);
        if (fml == null) {
            throw new PersistenceException("No model named \"" + name + "\" is stored");
        }
        return fml;
    }

    synchronized void save(String name, String fml) {
        models.put(name, fml);
    }

    synchronized void remove(String name) {
        models.remove(name);
    }

    synchronized boolean contains(String name) {
        return models.containsKey(name);
    }

    /**
     * @return the stored names, sorted
     */
    synchronized List<String> names() {
        return new ArrayList<String>(models.keySet());
    }
}
