/*
 * Removes the deployed model named by meta string 1 through the deployment manager. Any deployment
 * failure is logged and reported on the response.
 */
package flex.rds.server.services.model;

import fiber.data.services.FiberDeployException;

import flex.rds.server.RdsCmdProcessor;
import flex.rds.server.RdsRequest;
import flex.rds.server.RdsResponse;
import flex.rds.server.servlet.ModelServlet;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Handles model undeployment requests.
 *
 */
public class UndeployOperator extends RdsCmdProcessor
{
	private ModelServlet modelServlet;
	
	public UndeployOperator(ModelServlet modelServlet)
	{
		this.modelServlet = modelServlet;
	}
	
	@Override
	public void processCmd(RdsRequest request, RdsResponse response) throws IOException, ServletException
	{
	    // The name is not trimmed here, unlike in deploy, so any surrounding spaces reach undeploy
	    // as given.
	    String name = request.getMetaString(1);
     
        modelServlet.getLogger().debug("Undeploying model, \"" + name + "\"");
     
        try
        {
        	modelServlet.getDeploymentManager().undeploy(name);
        }
        catch (FiberDeployException e)
        {
        	modelServlet.getLogger().error(e.getMessage(), e);
        	response.setError(e.getMessage(),e);
        }
        
        // "OK" is added whether or not undeploy failed, so a failed response carries both the
        // error and this entry.
        response.addMetaData("OK");
    } 
}
