// Stand-in for the model host's model deployment service: deploys model texts into its own
// store for the life of the server, with their destinations, and answers what the RDS model
// operations ask of them. No database is touched: getDDL only writes the statements.
package fiber.data.services;

import fiber.core.api.Model;
import fiber.core.api.entity.Entity;

import flex.messaging.MessageBroker;
import flex.messaging.messages.Message;
import flex.messaging.services.AbstractService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ModelDeploymentService extends AbstractService {

    public enum DBUpdateMode {
        NONE, UPDATE, RECREATE;

        /**
         * @return the mode of that name, ignoring case; NONE for null or an unknown name
         */
        public static DBUpdateMode fromString(String value) {
            for (DBUpdateMode mode : values()) {
                if (mode.name().equalsIgnoreCase(value)) {
                    return mode;
                }
            }
            return NONE;
        }
    }

    public enum DDLStyle {
        CREATE, DROP, ALL
    }

    private static final Map<String, String> SQL_TYPES = new HashMap<String, String>();

    static {
        SQL_TYPES.put("boolean", "BOOLEAN");
        SQL_TYPES.put("byte", "TINYINT");
        SQL_TYPES.put("short", "SMALLINT");
        SQL_TYPES.put("integer", "INTEGER");
        SQL_TYPES.put("long", "BIGINT");
        SQL_TYPES.put("float", "REAL");
        SQL_TYPES.put("double", "DOUBLE");
        SQL_TYPES.put("date", "DATE");
        SQL_TYPES.put("time", "TIME");
        SQL_TYPES.put("timestamp", "TIMESTAMP");
        SQL_TYPES.put("blob", "BLOB");
    }

    private Persistence modelStore = new Persistence();
    private DestinationManager destinationManager = new DestinationManager(this);

    /**
     * The mode argument is never read in this stub, so deploying creates, updates or recreates no
     * tables for any mode, unlike the host's deployment service, which applies the chosen database
     * update mode.
     */
    public synchronized void deploy(String name, String fml, boolean redeploy, DBUpdateMode mode) throws FiberDeployException {
        Model model = ModelSerializationUtil.parseModel(fml);
        if (modelStore.contains(name)) {
            if (!redeploy) {
                throw new FiberDeployException("Model \"" + name + "\" is already deployed");
            }
            destinationManager.removeDestinations(name);
        }
        modelStore.save(name, fml);
        destinationManager.createDestinations(name, model);
    }

    public synchronized void undeploy(String name) throws FiberDeployException {
        destinationManager.removeDestinations(name);
        modelStore.remove(name);
    }

    public List<String> list() {
        return modelStore.names();
    }

    public Persistence getModelStore() {
        return modelStore;
    }

    public DestinationManager getDestinationManager() {
        return destinationManager;
    }

    /**
     * @return the deployed model of that name, or null
     */
    public Model getModel(String name) {
        try {
            return getDeployedModel(name);
        } catch (FiberDeployException e) {
            return null;
        }
    }

    Model getDeployedModel(String name) throws FiberDeployException {
        try {
            return ModelSerializationUtil.parseModel(modelStore.load(name));
        } catch (PersistenceException e) {
            throw new FiberDeployException("Model \"" + name + "\" is not deployed");
        }
    }

    public String[] getDDL(String name, DDLStyle style) throws FiberDeployException {
        Model model = getDeployedModel(name);
        List<String> ddl = new ArrayList<String>();
        if (style != DDLStyle.CREATE) {
            for (String entity : model.getEntities().keySet()) {
                ddl.add("DROP TABLE " + entity);
            }
        }
        if (style != DDLStyle.DROP) {
            Set<String> entityNames = allEntityNames();
            for (Entity entity : model.getEntities().values()) {
                StringBuilder sb = new StringBuilder("CREATE TABLE ").append(entity.getName()).append(" (");
                for (Map<String, String> columns : new Map[] { entity.getIds(), entity.getProperties() }) {
                    for (Map.Entry<String, String> column : columns.entrySet()) {
                        if (!entityNames.contains(column.getValue().replace("[]", ""))) {
                            String sqlType = SQL_TYPES.get(column.getValue());
                            sb.append(column.getKey()).append(' ').append(sqlType == null ? "VARCHAR(255)" : sqlType).append(", ");
                        }
                    }
                }
                if (!entity.getIds().isEmpty()) {
                    sb.append("PRIMARY KEY (").append(String.join(", ", entity.getIds().keySet())).append(")");
                } else {
                    sb.setLength(sb.length() - 2);
                }
                ddl.add(sb.append(")").toString());
            }
        }
        return ddl.toArray(new String[0]);
    }

    private Set<String> allEntityNames() throws FiberDeployException {
        Set<String> names = new TreeSet<String>();
        for (String modelName : list()) {
            names.addAll(getDeployedModel(modelName).getEntities().keySet());
        }
        return names;
    }

    /**
     * @return the other deployed models with a property typed by an entity of this model that
     *         they don't define themselves
     */
    public Set<String> getDependentModelNames(String name) throws FiberDeployException {
        Set<String> entityNames = getDeployedModel(name).getEntities().keySet();
        Set<String> result = new TreeSet<String>();
        for (String other : list()) {
            Model model = getDeployedModel(other);
            List<Entity> definitions = new ArrayList<Entity>(model.getEntities().values());
            definitions.addAll(model.getViews().values());
            for (Entity definition : definitions) {
                for (String type : definition.getProperties().values()) {
                    String typeName = type.replace("[]", "");
                    if (!other.equals(name) && entityNames.contains(typeName) && !model.getEntities().containsKey(typeName)) {
                        result.add(other);
                    }
                }
            }
        }
        return result;
    }

    /**
     * @return the model text of the entities of an introspected model XML
     */
    public String getModelByIntrospection(String xml) throws FiberDeployException {
        return ModelSerializationUtil.serializeModel(ModelSerializationUtil.parseModel(xml));
    }

    @Override
    public Object serviceMessage(Message message) {
        throw new UnsupportedOperationException("The model deployment service stand-in answers no messages");
    }

    @Override
    protected void setupServiceControl(MessageBroker broker) {
    }
}
