package flex.rds.server.services.serverInfo;

import flex.messaging.cluster.ClusterManager;
import flex.messaging.config.ConfigMap;
import flex.messaging.services.Service;
import flex.messaging.util.StringUtils;
import flex.rds.server.RdsCmdProcessor;
import flex.rds.server.RdsRequest;
import flex.rds.server.RdsResponse;
import flex.rds.server.servlet.ServerInfoServlet;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.ServletException;

/**
 * rdscmd processor that retrieves a config map from the messaging servlet and
 * serializes it to xml to send back to the client
 */
public class DestinationConfigOperator extends RdsCmdProcessor {

    protected ServerInfoServlet parent;

    protected static final String SERVER_NAME_PROPERTY = "server.name";
    protected static final String SERVER_NAME_TOKEN = "{server.name}";
    protected static final String SERVER_PORT_PROPERTY = "server.port";
    protected static final String SERVER_PORT_TOKEN = "{server.port}";

    public DestinationConfigOperator(ServerInfoServlet parent) {
        this.parent = parent;
    }

    /**
     * retrieves the ConfigMap, serializes it, and adds it to the parent's
     * response
     *
     * @param request
     *            request
     * @param response
     *            response
     * @throws IOException
     *             IOException
     * @throws ServletException
     *             ServletException
     */
    @Override
    public void processCmd(RdsRequest request, RdsResponse response)
            throws IOException, ServletException {
        // The broker's description is not sent as is; fixupConfigMap rebuilds it first, and the
        // rebuilt map is what gets serialized.
        ConfigMap serverConfig = parent.getMessageBroker().describeServices(null, false);
        serverConfig = fixupConfigMap(serverConfig);
        response.addMetaData(serializeConfigMap(serverConfig));
    }

    protected void fixServices(ConfigMap servicesMap) {
        // With no "service" property the empty list is used, so nothing is changed.
        List serviceList = servicesMap.getPropertyAsList("service", Collections.EMPTY_LIST);
        for (Object serviceMap : serviceList) {
            // Each entry must be a Map with an "id". Its "class" is overwritten with the runtime
            // class name of the service the broker holds under that id.
            Map serviceConfiguration = (Map) serviceMap;
            String id = serviceConfiguration.get("id").toString();
            Service service = parent.getMessageBroker().getService(id);
            serviceConfiguration.put("class", service.getClass().getCanonicalName());
        }
    }

    /**
     * Builds one "channel" child with a "ref" attribute for each default channel name. The
     * repeated addProperty under the same key lets writeList emit one element per name.
     */
    protected ConfigMap getDefaultChannelsetInfo() {
        ConfigMap result = new ConfigMap();
        for (String channelName : parent.getMessageBroker().getDefaultChannels()) {
            ConfigMap channel = new ConfigMap();
            channel.addProperty("ref", channelName);
            result.addProperty("channel", channel);
        }
        return result;
    }

    /**
     * Builds a new map. Only "service" and "channels" are rewritten; every other entry is copied
     * by reference.
     */
    protected ConfigMap fixupConfigMap(ConfigMap configMap) {
        ConfigMap result = new ConfigMap();

        for (Object o : configMap.entrySet()) {
            Entry<?,?> entry = (Entry<?,?>) o;
            // first, skip any entries that need special handling
            if (entry.getKey().equals("default-channels")) {
                // skip since we want to manually manipulate this below
                continue;
            } else if (entry.getKey().equals("service")) {
                // change default-channels value to have each individual set val
                ConfigMap servicesMap = new ConfigMap();
                // The list is wrapped in a map so fixServices can read it through
                // getPropertyAsList.
                servicesMap.put(entry.getKey(), entry.getValue());
                fixServices(servicesMap);
                // "default-channels" is skipped at the top level and written here instead, inside
                // the services element.
                servicesMap.put("default-channels", getDefaultChannelsetInfo());
                // Stored under the plural key, so the XML gets a <services> element around the
                // <service> elements.
                result.put("services", servicesMap);
            } else if (entry.getKey().equals("channels") && entry.getValue() instanceof ConfigMap) {
                // iterate over channels, and if any channels don't have an
                // endpoint they are assumed to use a naming convention
                ConfigMap channelsMap = new ConfigMap();
                for (Object tmpChannel : ((ConfigMap) entry.getValue()).values()) {
                    // Channel descriptions use "type" for the class name; the serialized XML uses
                    // "class".
                    swapParamNames(tmpChannel, "type", "class");
                    ensureEndpointDefinitionsExists(tmpChannel);
                    channelsMap.put("channel-definition", tmpChannel);
                }
                result.put("channels", channelsMap);
            } else {
                result.put(entry.getKey(), entry.getValue());
            }
        }

        // Cluster info from the cluster manager is added only when the broker description had
        // none. A null or empty description is left out.
        Object tmpClusters = result.get("clusters");
        if (tmpClusters == null) {
            ClusterManager manager = parent.getMessageBroker().getClusterManager();
            if (manager != null) {
                ConfigMap clusters = manager.describeClusters();
                if (clusters != null && !clusters.isEmpty()) {
                    result.addProperty("clusters", clusters);
                }
            }
        }

        return result;
    }

    /**
     * Recurses into lists and ignores any other type. If newName already exists, its value is
     * replaced by the value of oldName.
     */
    private void swapParamNames(Object o, String oldName, String newName) {
        if (o instanceof Map) {
            Map m = (Map)o;
            if (m.containsKey(oldName)) {
                Object tmpObject = m.remove(oldName);
                m.put(newName, tmpObject);
            }
        } else if (o instanceof List) {
            for (Object tmp : ((List) o)) {
                swapParamNames(tmp, oldName, newName);
            }
        }
    }

    /**
     * Only a List of channels is handled; any other shape is left untouched. A channel with no
     * endpoint gets a placeholder endpoint URI.
     */
    private void ensureEndpointDefinitionsExists(Object channels) {
        String serverNameProperty = System.getProperty(SERVER_NAME_PROPERTY);
        String serverPortProperty = System.getProperty(SERVER_PORT_PROPERTY);
        // True when at least one of the two system properties is non-empty.
        boolean hasSystemProperties = !(StringUtils.isEmpty(serverNameProperty) &&
                                        StringUtils.isEmpty(serverPortProperty));
        // loop over all channels
        if (channels instanceof List) {
            for (Object o : ((List)channels)) {
                if (o instanceof ConfigMap) {
                    ConfigMap channelConfig = (ConfigMap)o;
                    if (!channelConfig.containsKey("endpoint")) {
                        ConfigMap endpointConfig = new ConfigMap();
                        endpointConfig.addProperty("uri", "http://noserver:1234/dataservices/messagebroker/loadBalancedEndpoint");
                        channelConfig.addProperty("endpoint", endpointConfig);
                    } else {
                        if (hasSystemProperties) {
                            ConfigMap endpointConfig = channelConfig.getPropertyAsMap("endpoint", null);
                            String uri = endpointConfig.getProperty("uri");
                            String newUri = uri;
                            if (!StringUtils.isEmpty(serverNameProperty)) {
                                newUri = StringUtils.substitute(newUri, serverNameProperty, SERVER_NAME_TOKEN);
                            }
                            if (!StringUtils.isEmpty(serverPortProperty)) {
                                newUri = StringUtils.substitute(newUri, serverPortProperty, SERVER_PORT_TOKEN);
                            }
                            // The map is written only when a substitution took place.
                            if (!uri.equals(newUri)) {
                                endpointConfig.put("uri", newUri);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * turns a config map into a string of xml
     *
     * @param configMap
     *            configMap
     * @return String
     */
    protected String serializeConfigMap(ConfigMap configMap) {
        StringBuilder sb = new StringBuilder();

        // The root element is always "services-config".
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        writeMap(sb, "services-config", configMap, "");

        return sb.toString();
    }

    /**
     * writes out a map with the given name at the specified indent. This is the
     * recursive entry point.
     *
     * @param sb
     *            sb
     * @param tagName
     *            tagName
     * @param map
     *            map
     * @param indent
     *            indent
     */
    protected void writeMap(StringBuilder sb, String tagName, Map map, String indent) {
        // Writes the open tag without its ">" closed off yet. The decision between "/>" and a
        // closing tag is made after the children are written.
        sb.append(indent).append("<").append(tagName);
        writeMapAttributeSet(sb, map);
        sb.append(">");
        // This is the offset just past ">"; everything the children write comes after it.
        int insertLocation = sb.length();
        boolean didWriteChildren = writeMapChildrenSet(sb, map, indent + "\t");
        if (didWriteChildren) {
            // With children present, a newline goes after the open tag, e.g. "<a
            // x=\"1\">\n\t<b/>\n</a>\n".
            sb.insert(insertLocation, "\n");
            sb.append(indent).append("</").append(tagName).append(">\n");
        } else {
            // With no children, "/" goes in front of the ">", giving a self-closing "<a
            // x=\"1\"/>".
            sb.insert(insertLocation - 1, "/");
            sb.append("\n");
        }
    }

    /**
     * writes out all string/string entries as attributes
     *
     * @param sb
     *            sb
     * @param map
     *            map
     * @return boolean
     *
     */
    protected boolean writeMapAttributeSet(StringBuilder sb, Map map) {
        // Scalars and maps whose only key is "" become attributes. A null value is written as the
        // text "null". Values are written XML-escaped.
        boolean didWrite = false;

        for (Object o : map.entrySet()) {
            Entry<?, ?> entry = (Entry<?, ?>) o;

            boolean writeValue = false;
            String valueToWrite = "null";

            // can write if the value is not a list or a map
            if (!(entry.getValue() instanceof List)) {
                if (entry.getValue() instanceof Map) {
                    // if this is a map pretty much the only thing we can write
                    // is if it has only "" as a key
                    // this is how we define attributes on a tag
                    Map m = (Map) entry.getValue();
                    String blankKey = "";
                    if (m.size() == 1 && m.containsKey(blankKey)) {
                        writeValue = true;
                        if (m.get(blankKey) != null) {
                            valueToWrite = m.get(blankKey).toString();
                        }
                    }
                } else {
                    writeValue = true;
                    if (entry.getValue() != null) {
                        valueToWrite = entry.getValue().toString();
                    }
                }
            }

            if (writeValue) {
                valueToWrite = valueToWrite.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
                sb.append(" ").append(entry.getKey().toString()).append("=\"").append(valueToWrite).append("\"");
                didWrite = true;
            }
        }

        return didWrite;
    }

    /**
     * Lists become repeated elements and other maps become nested elements. didWrite is also set
     * for a map written as an attribute, which writes nothing here. That element therefore still
     * gets a separate closing tag.
     */
    protected boolean writeMapChildrenSet(StringBuilder sb, Map map, String indent) {
        boolean didWrite = false;

        for (Object o : map.entrySet()) {
            Entry<?, ?> entry = (Entry<?, ?>) o;
            if (entry.getValue() instanceof List) {
                writeList(sb, entry.getKey().toString(), (List) entry.getValue(), indent);
                didWrite = true;
            } else if (entry.getValue() instanceof Map) {
                // we can write as a tag unless the value is a Map that
                // evaluates to an attribute
                // only Map that meets that cond is a map with only "" key
                Map m = (Map) entry.getValue();
                String blankKey = "";
                if (!(m.size() == 1 && m.containsKey(blankKey))) {
                    writeMap(sb, entry.getKey().toString(), m, indent);
                }
                didWrite = true;
            }
        }

        return didWrite;
    }

    protected void writeList(StringBuilder sb, String tagName, List listToWrite, String indent) {

        // Non-Map list elements are skipped. A list of plain values therefore writes nothing,
        // although the caller still counts it as written.
        for (Object o : listToWrite) {
            if (o instanceof Map) {
                writeMap(sb, tagName, (Map) o, indent);
            }
        }
    }
}
