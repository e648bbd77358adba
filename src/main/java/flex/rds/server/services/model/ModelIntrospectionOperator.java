/*
 * Builds a model by introspection. The model XML string from meta string 1 is handed to the
 * deployment manager, and the FML text it returns is sent back to the client as a single meta data
 * entry.
 */
package flex.rds.server.services.model;

import fiber.data.services.FiberDeployException;

import flex.rds.server.RdsCmdProcessor;
import flex.rds.server.RdsRequest;
import flex.rds.server.RdsResponse;
import flex.rds.server.servlet.ModelServlet;

import javax.servlet.ServletException;

/**
 * Handles model introspection and returns a fiber model xml (FML)
 * representation.
 */
public class ModelIntrospectionOperator extends RdsCmdProcessor
{
	private ModelServlet modelServlet;
	
	public ModelIntrospectionOperator(ModelServlet modelServlet)
	{
		this.modelServlet = modelServlet;
	}
	
    @Override
    public void processCmd(RdsRequest request, RdsResponse response) throws ServletException
    {
        String modelXmlString = request.getMetaString(1);
      
        // The whole model XML string is written to the debug log, not just a model name.
        modelServlet.getLogger().debug("Model introspection for model: \"" + modelXmlString + "\"");
        
        try
        {
        	String newFmlString = modelServlet.getDeploymentManager().getModelByIntrospection(modelXmlString);
        	response.addMetaData(newFmlString);
        }
        catch (FiberDeployException e)
        {
        	// On failure, the error is logged and set on the response, and no FML entry is added.
        	modelServlet.getLogger().error(e.getMessage(), e);
        	response.setError(e.getMessage(),e);
        }
    }
}
