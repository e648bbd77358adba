// Stand-in for the data services host's AssociationSetting: one association of a destination's
// metadata.
package flex.data.config;

public class AssociationSetting {

    private String property;
    private String destination;
    private int relation;

    public AssociationSetting(String property, String destination, int relation) {
        this.property = property;
        this.destination = destination;
        this.relation = relation;
    }

    public String getProperty() {
        return property;
    }

    public String getDestination() {
        return destination;
    }

    public int getRelation() {
        return relation;
    }
}
