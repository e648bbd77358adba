// Stand-in for the model host's PersistenceException: a model text that the store doesn't hold.
package fiber.data.services;

public class PersistenceException extends Exception {

    private static final long serialVersionUID = 1L;

    public PersistenceException(String message) {
        super(message);
    }
}
