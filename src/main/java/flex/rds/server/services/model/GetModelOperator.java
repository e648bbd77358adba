/*
 * Returns the stored FML text of a deployed model. The name from meta string 1 is loaded from the
 * deployment manager's model store, and the text is added to the response as a single meta data
 * entry.
 */
package flex.rds.server.services.model;

import fiber.data.services.Persistence;
import fiber.data.services.PersistenceException;

import flex.rds.server.RdsCmdProcessor;
import flex.rds.server.RdsRequest;
import flex.rds.server.RdsResponse;
import flex.rds.server.servlet.ModelServlet;

import java.io.IOException;

import javax.servlet.ServletException;

public class GetModelOperator extends RdsCmdProcessor
{
	private ModelServlet modelServlet;
	
	public GetModelOperator(ModelServlet modelServlet)
	{
		this.modelServlet = modelServlet;
	}
	
	@Override
	public void processCmd(RdsRequest request, RdsResponse response) throws IOException, ServletException
	{
        String name = request.getMetaString(1);
        
        modelServlet.getLogger().debug("Retrieving FML for deployed model, \"" + name + "\"");

        try
        {
	        Persistence store = modelServlet.getDeploymentManager().getModelStore();
	        String fml = store.load(name);
	        response.addMetaData(fml);
        }
        catch (PersistenceException e)
        {
        	// When loading fails, the error is logged and set on the response, and no FML entry is
        	// added because load threw before addMetaData ran.
        	modelServlet.getLogger().error(e.getMessage(), e);
        	response.setError(e.getMessage(),e);
        }
    } 
}
