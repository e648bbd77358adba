// Stand-in for the data services host's MetadataSettings: the identity properties and the
// associations of a destination's metadata element.
package flex.data.config;

import flex.messaging.config.ConfigMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MetadataSettings {

    /** The metadata element of each relation, indexed by relation: 1 is one-to-many. */
    private static final String[] RELATION_ELEMENTS = { "one-to-one", "one-to-many", "many-to-one", "many-to-many" };

    private List<String> identityPropertyNames = new ArrayList<String>();
    private List<AssociationSetting> associations = new ArrayList<AssociationSetting>();

    public MetadataSettings(ConfigMap metadata) {
        if (metadata == null) {
            return;
        }
        for (Object identity : metadata.getPropertyAsList("identity", Collections.EMPTY_LIST)) {
            identityPropertyNames.add(((ConfigMap) identity).getProperty("property"));
        }
        for (int relation = 0; relation < RELATION_ELEMENTS.length; relation++) {
            for (Object o : metadata.getPropertyAsList(RELATION_ELEMENTS[relation], Collections.EMPTY_LIST)) {
                ConfigMap association = (ConfigMap) o;
                associations.add(new AssociationSetting(association.getProperty("property"),
                        association.getProperty("destination"), relation));
            }
        }
    }

    public List getIdentityPropertyNames() {
        return identityPropertyNames;
    }

    public List<AssociationSetting> getAssociations() {
        return associations;
    }
}
