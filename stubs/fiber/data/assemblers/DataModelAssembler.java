// Stand-in for the model host's assembler of an entity's destination: the model deployed under
// its "model" property and the entity that its "entity" property names.
package fiber.data.assemblers;

import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.data.services.ModelDeploymentService;

import flex.messaging.FlexConfigurable;
import flex.messaging.MessageBroker;
import flex.messaging.config.ConfigMap;

public class DataModelAssembler implements FlexConfigurable {

    protected ConfigMap properties;

    public void initialize(String id, ConfigMap properties) {
        this.properties = properties;
    }

    public Model getModel() {
        ModelDeploymentService deploymentService = (ModelDeploymentService) MessageBroker.getMessageBroker(null)
                .getServiceByType(ModelDeploymentService.class.getName());
        return deploymentService.getModel(properties.getProperty("model"));
    }

    public Entity getEntity() {
        Model model = getModel();
        return model == null ? null : model.getEntities().get(properties.getProperty("entity"));
    }
}
