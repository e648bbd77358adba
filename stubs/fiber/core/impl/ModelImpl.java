// Stand-in for the model host's ModelImpl: the model's definitions in the order they were added.
package fiber.core.impl;

import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModelImpl implements Model {

    private Map<String, Entity> entities = new LinkedHashMap<String, Entity>();
    private Map<String, View> views = new LinkedHashMap<String, View>();
    private List<String> services = new ArrayList<String>();

    public ModelImpl(DefinitionFactoryImpl definitionFactory) {
    }

    public Map<String, Entity> getEntities() {
        return entities;
    }

    public Map<String, View> getViews() {
        return views;
    }

    public List<String> getServices() {
        return services;
    }
}
