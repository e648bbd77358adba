/*
 * Lists every destination that the destination manager holds for a named model, whatever its kind.
 * Each destination name is written to the response as its own meta data entry. It asks for all
 * destinations rather than only the data or remoting ones.
 */
package flex.rds.server.services.model;

import fiber.data.services.FiberDeployException;

import flex.rds.server.RdsCmdProcessor;
import flex.rds.server.RdsRequest;
import flex.rds.server.RdsResponse;
import flex.rds.server.servlet.ModelServlet;

import java.util.Collection;

import javax.servlet.ServletException;

public class ListAllModelDestinationsOperator extends RdsCmdProcessor
{
	private ModelServlet modelServlet;
	
	public ListAllModelDestinationsOperator(ModelServlet modelServlet)
	{
		this.modelServlet = modelServlet;
	}
	
	@Override
	public void processCmd(RdsRequest request, RdsResponse response) throws ServletException
	{
        String name = request.getMetaString(1);
        
        modelServlet.getLogger().debug("Listing destinations for model, \"" + name + "\"");
        
        try
        {
	        Collection<String>destinations = modelServlet.getDeploymentManager().getDestinationManager().getDestinations(name);
	        // A null collection is treated as no destinations: the response gets no entries and no
	        // error.
	        if (destinations != null)
	        {
	        	for (String destination : destinations)
	        	{
	        		response.addMetaData(destination);
	        	}
	        }
        }
        catch (FiberDeployException e)
        {
        	// Deployment errors are logged and set on the response instead of being thrown to the
        	// servlet.
        	modelServlet.getLogger().error(e.getMessage(), e);
        	response.setError(e.getMessage(),e);
        }
    } 
}
