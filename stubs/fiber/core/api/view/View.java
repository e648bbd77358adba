// Stand-in for the model host's View: held like an entity, written as a view.
package fiber.core.api.view;

import fiber.core.api.entity.Entity;

public class View extends Entity {

    public View(String name) {
        super(name);
    }
}
