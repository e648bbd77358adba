/*
 * Returns the names of all deployed models, one meta data entry per name, as listed by the
 * deployment manager. No meta strings are read from the request.
 */
package flex.rds.server.services.model;

import flex.rds.server.RdsCmdProcessor;
import flex.rds.server.RdsRequest;
import flex.rds.server.RdsResponse;
import flex.rds.server.servlet.ModelServlet;

import java.util.List;

import javax.servlet.ServletException;

/**
 * Handles model list requests.
 *
 */
public class ListModelsOperator extends RdsCmdProcessor
{
	private ModelServlet modelServlet;
	
	public ListModelsOperator(ModelServlet modelServlet)
	{
		this.modelServlet = modelServlet;
	}
	
	@Override
	public void processCmd(RdsRequest request, RdsResponse response) throws ServletException
	{
        modelServlet.getLogger().debug("Retrieving list of deployed models");

        List<String> models = modelServlet.getDeploymentManager().list();
        // Entries are added in the order of the list returned by the deployment manager.
        for (String s : models)
        {
        	response.addMetaData(s);
        }
    } 
}
