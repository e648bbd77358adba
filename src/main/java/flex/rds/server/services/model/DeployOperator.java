/*
 * Deploys or redeploys a model from an RDS request. Meta strings 1 to 4 carry the trimmed model
 * name, the FML text of the model, a redeploy flag and a database update mode. These are passed to
 * the deployment manager's deploy call. A deployment failure is logged and set as the response
 * error.
 */
package flex.rds.server.services.model;

import fiber.data.services.FiberDeployException;
import fiber.data.services.ModelDeploymentService;

import flex.rds.server.RdsCmdProcessor;
import flex.rds.server.RdsRequest;
import flex.rds.server.RdsResponse;
import flex.rds.server.servlet.ModelServlet;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Handles model deployment requests.
 *
 */
public class DeployOperator extends RdsCmdProcessor
{
	private ModelServlet modelServlet;
	
	public DeployOperator(ModelServlet modelServlet)
	{
		this.modelServlet = modelServlet;
	}
	
	@Override
	public void processCmd(RdsRequest request, RdsResponse response) throws IOException, ServletException
	{
        String name = request.getMetaString(1).trim();
        String fml = request.getMetaString(2);          
        // Boolean.parseBoolean returns false for null and for any text other than "true" (in any
        // letter case), so a missing or unexpected flag means a plain deploy.
        boolean redeploy = Boolean.parseBoolean(request.getMetaString(3));
        String dbmode = request.getMetaString(4);
        ModelDeploymentService.DBUpdateMode mode = ModelDeploymentService.DBUpdateMode.fromString(dbmode);

        modelServlet.getLogger().debug("ModelServlet " + (redeploy ? "redeploying" : "deploying") + 
        		" model \"" + name + "\" via RDS: dbmode=" + dbmode);
        
        try
        {
        	modelServlet.getDeploymentManager().deploy(name, fml, redeploy, mode);
        }
        catch (FiberDeployException e)
        {
        	modelServlet.getLogger().error(e.getMessage(), e);
        	response.setError(e.getMessage(),e);
        }
        
        // "OK" is added even after a caught failure, so a failed response carries both the error
        // and this entry.
        response.addMetaData("OK");
    }
}
