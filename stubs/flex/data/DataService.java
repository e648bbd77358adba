// Stand-in for the data services host's DataService: keeps the data destinations of the broker
// and answers no messages.
package flex.data;

import flex.messaging.Destination;
import flex.messaging.MessageBroker;
import flex.messaging.messages.Message;
import flex.messaging.services.AbstractService;

public class DataService extends AbstractService {

    @Override
    public Destination createDestination(String id) {
        getMessageBroker().isDestinationRegistered(id, getId(), true);
        DataDestination destination = new DataDestination();
        destination.setId(id);
        destination.setManaged(isManaged());
        destination.setService(this);
        return destination;
    }

    /**
     * Throws for every message in this stub, unlike the host's DataService, which serves data
     * management messages.
     */
    @Override
    public Object serviceMessage(Message message) {
        throw new UnsupportedOperationException("The data service stand-in answers no messages");
    }

    @Override
    protected void setupServiceControl(MessageBroker broker) {
    }
}
