/*
 * Returns the DDL statements for a deployed model. The request gives the model name and a style
 * word. The deployment manager returns the statements as an array, and each statement becomes one
 * meta data entry. A deployment failure is logged and set as the response error.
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

public class GetDDLOperator extends RdsCmdProcessor
{
	private ModelServlet modelServlet;
	
	public GetDDLOperator(ModelServlet modelServlet)
	{
		this.modelServlet = modelServlet;
	}
	
	@Override
	public void processCmd(RdsRequest request, RdsResponse response) throws IOException, ServletException
	{
        String name = request.getMetaString(1);
        String which = request.getMetaString(2);
        
        modelServlet.getLogger().debug("Retrieving DDL for deployed model, \"" + name + "\", which=" + which);
        
        // CREATE is the default. Only the exact, case-sensitive words "all" and "drop" pick
        // another style, so "ALL", "Drop", null or any other text all give create DDL.
        ModelDeploymentService.DDLStyle flag = ModelDeploymentService.DDLStyle.CREATE;
        
        if ("all".equals(which))
        {
            flag = ModelDeploymentService.DDLStyle.ALL;
        }
        else if ("drop".equals(which))
        {
            flag = ModelDeploymentService.DDLStyle.DROP;
        }

        try
        {
	        String[] ddl = modelServlet.getDeploymentManager().getDDL(name, flag);
	        for (String s : ddl)
	        {
	        	response.addMetaData(s);
	        }
        }
        catch (FiberDeployException e)
        {
        	modelServlet.getLogger().error(e.getMessage(), e);
        	response.setError(e.getMessage(),e);
        }
    } 
}
