// Stand-in for the model host's assembler of a view's destination: the model deployed under its
// "model" property and the view that its "view" property names.
package fiber.data.assemblers;

import fiber.core.api.Model;
import fiber.core.api.view.View;

public class ViewAssembler extends DataModelAssembler {

    public View getView() {
        Model model = getModel();
        return model == null ? null : model.getViews().get(properties.getProperty("view"));
    }
}
