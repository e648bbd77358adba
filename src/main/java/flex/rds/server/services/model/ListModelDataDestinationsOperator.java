/*
 * Lists the data destinations of a named model. The name from meta string 1 goes to the
 * destination manager's getDataDestinations, and each returned name becomes one meta data entry on
 * the response. A deployment failure is logged and set as the response error.
 */
package flex.rds.server.services.model;

import fiber.data.services.FiberDeployException;

import flex.rds.server.RdsCmdProcessor;
import flex.rds.server.RdsRequest;
import flex.rds.server.RdsResponse;
import flex.rds.server.servlet.ModelServlet;

import java.util.Collection;

import javax.servlet.ServletException;

public class ListModelDataDestinationsOperator extends RdsCmdProcessor
{
	private ModelServlet modelServlet;
	
	public ListModelDataDestinationsOperator(ModelServlet modelServlet)
	{
		this.modelServlet = modelServlet;
	}
	
	@Override
	public void processCmd(RdsRequest request, RdsResponse response) throws ServletException
	{
		String name = request.getMetaString(1);
        
        modelServlet.getLogger().debug("Listing data destinations for model, \"" + name + "\"");
        
        try
        {
	        Collection<String> destinations = 
	        	modelServlet.getDeploymentManager().getDestinationManager().getDataDestinations(name);        
	        // A null result is handled like an empty collection, so the client gets an empty list
	        // and no error.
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
        	modelServlet.getLogger().error(e.getMessage(), e);
        	response.setError(e.getMessage(),e);
        }
    } 
}
