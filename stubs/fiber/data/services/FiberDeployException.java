// Stand-in for the model host's FiberDeployException: a model that can't be deployed or found.
package fiber.data.services;

public class FiberDeployException extends Exception {

    private static final long serialVersionUID = 1L;

    public FiberDeployException(String message) {
        super(message);
    }
}
