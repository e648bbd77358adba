// Stand-in for the data services host's DataDestination: reads item-class and metadata from its
// properties.
package flex.data;

import flex.data.config.MetadataSettings;
import flex.messaging.FactoryDestination;
import flex.messaging.config.ConfigMap;

import java.util.List;

public class DataDestination extends FactoryDestination {

    private String itemClassName;
    private MetadataSettings metadataSettings = new MetadataSettings(null);

    @Override
    public void initialize(String id, ConfigMap properties) {
        super.initialize(id, properties);
        if (properties != null) {
            itemClassName = properties.getPropertyAsString("item-class", null);
            metadataSettings = new MetadataSettings(properties.getPropertyAsMap("metadata", null));
        }
    }

    public String getItemClassName() {
        return itemClassName;
    }

    /**
     * @return the item class, or null when none is set or it can't be loaded
     */
    public Class<?> getItemClass() {
        try {
            return itemClassName == null ? null
                    : Class.forName(itemClassName, false, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public MetadataSettings getMetadataSettings() {
        return metadataSettings;
    }

    public List getAssociations() {
        return metadataSettings.getAssociations();
    }
}
