// Stand-in for the model host's destination manager: one data destination per entity and view of
// a deployed model ("<model>.<name>") in the broker's data service, and the model's services as
// its remoting destinations ("<model>.<service>").
package fiber.data.services;

import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.data.assemblers.DataModelAssembler;
import fiber.data.assemblers.ViewAssembler;

import flex.data.DataService;
import flex.messaging.Destination;
import flex.messaging.config.ConfigMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DestinationManager {

    private ModelDeploymentService deploymentService;

    DestinationManager(ModelDeploymentService deploymentService) {
        this.deploymentService = deploymentService;
    }

    public Collection<String> getDataDestinations(String modelName) throws FiberDeployException {
        Model model = deploymentService.getDeployedModel(modelName);
        List<String> result = new ArrayList<String>();
        for (String name : model.getEntities().keySet()) {
            result.add(modelName + "." + name);
        }
        for (String name : model.getViews().keySet()) {
            result.add(modelName + "." + name);
        }
        return result;
    }

    public Collection<String> getRemotingDestinations(String modelName) throws FiberDeployException {
        List<String> result = new ArrayList<String>();
        for (String service : deploymentService.getDeployedModel(modelName).getServices()) {
            result.add(modelName + "." + service);
        }
        return result;
    }

    public Collection<String> getDestinations(String modelName) throws FiberDeployException {
        Collection<String> result = getDataDestinations(modelName);
        result.addAll(getRemotingDestinations(modelName));
        return result;
    }

    void createDestinations(String modelName, Model model) {
        for (Entity entity : model.getEntities().values()) {
            createDestination(modelName, entity.getName(), DataModelAssembler.class, "entity");
        }
        for (Entity view : model.getViews().values()) {
            createDestination(modelName, view.getName(), ViewAssembler.class, "view");
        }
    }

    private void createDestination(String modelName, String name, Class<?> assembler, String typeProperty) {
        String id = modelName + "." + name;
        Destination destination = dataService().createDestination(id);
        ConfigMap properties = new ConfigMap();
        properties.addProperty("source", assembler.getName());
        properties.addProperty("model", modelName);
        properties.addProperty(typeProperty, name);
        destination.initialize(id, properties);
        destination.createAdapter(dataService().getDefaultAdapter());
        destination.start();
    }

    void removeDestinations(String modelName) throws FiberDeployException {
        for (String id : getDataDestinations(modelName)) {
            Destination destination = dataService().removeDestination(id);
            if (destination != null) {
                destination.stop();
            }
        }
    }

    private DataService dataService() {
        return (DataService) deploymentService.getMessageBroker().getServiceByType(DataService.class.getName());
    }
}
