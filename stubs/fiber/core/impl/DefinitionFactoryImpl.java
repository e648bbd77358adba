// Stand-in for the model host's definition factory: the stand-in's definitions are plain objects
// and need none, so it only lets a ModelImpl be created as the host does.
package fiber.core.impl;

public class DefinitionFactoryImpl {
}
