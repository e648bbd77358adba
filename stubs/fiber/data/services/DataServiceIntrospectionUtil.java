// Stand-in for the model host's introspection helper: copies an entity or view into another
// model with the entities that it refers to, transitively.
package fiber.data.services;

import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.view.View;

import java.util.Map;

public class DataServiceIntrospectionUtil {

    public static void addIntrospectedTypeToModel(Model target, Model source, Entity type) {
        if (type instanceof View) {
            target.getViews().put(type.getName(), (View) type);
        } else {
            target.getEntities().put(type.getName(), type);
        }
        for (Map<String, String> types : new Map[] { type.getIds(), type.getProperties() }) {
            for (String typeName : types.values()) {
                Entity referred = source.getEntities().get(typeName.replace("[]", ""));
                if (referred != null && !target.getEntities().containsKey(referred.getName())) {
                    addIntrospectedTypeToModel(target, source, referred);
                }
            }
        }
    }
}
