// Stand-in for the model host's Model: the entities, views and services of one model, by name.
package fiber.core.api;

import fiber.core.api.entity.Entity;
import fiber.core.api.view.View;

import java.util.List;
import java.util.Map;

public interface Model {

    Map<String, Entity> getEntities();

    Map<String, View> getViews();

    List<String> getServices();
}
