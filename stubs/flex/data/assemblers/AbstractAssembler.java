// Stand-in for the data services host's AbstractAssembler: the base class of assemblers that
// get the default fill.
package flex.data.assemblers;

public abstract class AbstractAssembler {
}
