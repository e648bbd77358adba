// Stand-in for the data services host's BaseDataAdapter: the adapter base with its fill method
// description.
package flex.data.adapters;

import flex.messaging.services.ServiceAdapter;

import java.util.List;

public abstract class BaseDataAdapter extends ServiceAdapter {

    public static class FillMethod {

        private String name;
        private List<Class<?>> argTypes;

        public FillMethod(String name, List<Class<?>> argTypes) {
            this.name = name;
            this.argTypes = argTypes;
        }

        public String getName() {
            return name;
        }

        public List getArgTypes() {
            return argTypes;
        }
    }
}
