/*
 * Answers an RDS request for the models that depend on a named model. It reads the model name from
 * meta string 1 and asks the servlet's deployment manager for the dependent model names. Each
 * returned name is written to the response as its own meta data entry.
 */
package flex.rds.server.services.model;

import fiber.data.services.FiberDeployException;

import flex.rds.server.RdsCmdProcessor;
import flex.rds.server.RdsRequest;
import flex.rds.server.RdsResponse;
import flex.rds.server.servlet.ModelServlet;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletException;

public class CheckModelDependencyOperator extends RdsCmdProcessor
{
	private ModelServlet modelServlet;
	
	public CheckModelDependencyOperator(ModelServlet modelServlet)
	{
		this.modelServlet = modelServlet;
	}
	
	@Override
	public void processCmd(RdsRequest request, RdsResponse response) throws IOException, ServletException
	{
        String name = request.getMetaString(1);
        
        modelServlet.getLogger().debug("Check model dependency for model, \"" + name + "\"");
        
        try
        {
	        Set<String> modelNames = modelServlet.getDeploymentManager().getDependentModelNames(name);
	        // A null set adds no entries, so the client sees the same result as for an empty set.
	        if (modelNames != null)
	        {
	        	for (String modelName : modelNames)
	        	{
	        		response.addMetaData(modelName);
	        	}
	        }
        }
        catch (FiberDeployException e)
        {
        	// A deployment failure is logged and reported to the client through the response error
        	// instead of being thrown out of processCmd.
        	modelServlet.getLogger().error(e.getMessage(), e);
        	response.setError(e.getMessage(),e);
        }
    } 
}
