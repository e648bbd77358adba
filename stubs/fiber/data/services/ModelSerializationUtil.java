// Stand-in for the model host's model serialization: writes a model as model text and reads
// model text back (the model XML of the introspector reads the same way).
package fiber.data.services;

import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.view.View;
import fiber.core.impl.DefinitionFactoryImpl;
import fiber.core.impl.ModelImpl;

import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ModelSerializationUtil {

    public static String serializeModel(Model model) {
        StringBuilder sb = new StringBuilder("<model>\n");
        for (Entity entity : model.getEntities().values()) {
            writeDefinition(sb, "entity", entity);
        }
        for (View view : model.getViews().values()) {
            writeDefinition(sb, "view", view);
        }
        for (String service : model.getServices()) {
            sb.append("  <service name=\"").append(escape(service)).append("\"/>\n");
        }
        return sb.append("</model>\n").toString();
    }

    private static void writeDefinition(StringBuilder sb, String tag, Entity definition) {
        sb.append("  <").append(tag).append(" name=\"").append(escape(definition.getName())).append("\">\n");
        writeTypes(sb, "id", definition.getIds());
        writeTypes(sb, "property", definition.getProperties());
        sb.append("  </").append(tag).append(">\n");
    }

    private static void writeTypes(StringBuilder sb, String tag, Map<String, String> types) {
        for (Map.Entry<String, String> entry : types.entrySet()) {
            sb.append("    <").append(tag).append(" name=\"").append(escape(entry.getKey()))
              .append("\" type=\"").append(escape(entry.getValue())).append("\"/>\n");
        }
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static Model parseModel(String text) throws FiberDeployException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(text == null ? "" : text))).getDocumentElement();
        } catch (Exception e) {
            throw new FiberDeployException("The model does not parse: " + e.getMessage());
        }
        if (!"model".equals(root.getTagName())) {
            throw new FiberDeployException("The model text has no <model> root element");
        }
        Model model = new ModelImpl(new DefinitionFactoryImpl());
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element child = (Element) children.item(i);
            String name = child.getAttribute("name");
            if ("entity".equals(child.getTagName())) {
                model.getEntities().put(name, readTypes(child, new Entity(name)));
            } else if ("view".equals(child.getTagName())) {
                model.getViews().put(name, (View) readTypes(child, new View(name)));
            } else if ("service".equals(child.getTagName())) {
                model.getServices().add(name);
            }
        }
        return model;
    }

    private static Entity readTypes(Element element, Entity definition) {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element child = (Element) children.item(i);
                if ("id".equals(child.getTagName())) {
                    definition.getIds().put(child.getAttribute("name"), child.getAttribute("type"));
                } else if ("property".equals(child.getTagName())) {
                    definition.getProperties().put(child.getAttribute("name"), child.getAttribute("type"));
                }
            }
        }
        return definition;
    }
}
