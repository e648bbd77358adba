/*
 * Serves model deployment commands. doInit registers ten named processors and looks up the
 * broker's ModelDeploymentService. processCmd then maps the request's first metadata string to a
 * processor and runs it. A failed lookup does not stop initialization: it leaves deploymgr null,
 * and from then on every registered operation is answered with an error instead of being run.
 * Processors are built with this servlet, so they can reach the deployment service and logger
 * through its getters.
 */
package flex.rds.server.servlet;

import fiber.data.services.ModelDeploymentService;

import flex.messaging.FlexContext;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.rds.server.RdsCmdProcessor;
import flex.rds.server.RdsRequest;
import flex.rds.server.RdsResponse;
import flex.rds.server.services.model.CheckModelDependencyOperator;
import flex.rds.server.services.model.DeployOperator;
import flex.rds.server.services.model.GetDDLOperator;
import flex.rds.server.services.model.GetModelOperator;
import flex.rds.server.services.model.ListAllModelDestinationsOperator;
import flex.rds.server.services.model.ListModelDataDestinationsOperator;
import flex.rds.server.services.model.ListModelRemotingDestinationsOperator;
import flex.rds.server.services.model.ListModelsOperator;
import flex.rds.server.services.model.ModelIntrospectionOperator;
import flex.rds.server.services.model.UndeployOperator;
import flex.rds.server.util.RB;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Servlet that serves model deployment commands, dispatching each operation
 * to its command processor once a deployment service is available.
 */
public class ModelServlet extends RdsCmdProcessorCompositeServlet {
    private static final long serialVersionUID = 524626115125800081L;
    /**
     * Set once in doInit; stays null when the service lookup fails.
     */
    ModelDeploymentService deploymgr;
    private Logger logger;

    @Override
    protected void doInit() throws ServletException {
        logger = Log.getLogger("Model.Deployment");

        logger.info("Model deployer servlet initializing");

        addCmdProcessor("DEPLOY", new DeployOperator(this));
        addCmdProcessor("UNDEPLOY", new UndeployOperator(this));
        addCmdProcessor("GETMODEL", new GetModelOperator(this));
        addCmdProcessor("GETDDL", new GetDDLOperator(this));
        addCmdProcessor("LISTMODELS", new ListModelsOperator(this));
        addCmdProcessor("LISTMODELDESTINATIONS", new ListAllModelDestinationsOperator(this));
        addCmdProcessor("LISTMODELDATADESTINATIONS", new ListModelDataDestinationsOperator(this));
        addCmdProcessor("LISTMODELREMOTINGDESTINATIONS", new ListModelRemotingDestinationsOperator(this));
        addCmdProcessor("CHECKMODELDEPENDENCY", new CheckModelDependencyOperator(this));
        addCmdProcessor("MODELINTROSPECTION", new ModelIntrospectionOperator(this));

        try {
            // Any Throwable here, including a ClassCastException if the found service is of
            // another type, is caught so the servlet still starts.
            deploymgr = (ModelDeploymentService)getMessageBroker().getServiceByType(ModelDeploymentService.class.getName());
            logger.info("Model deployer servlet init completed successfully");
        } catch (Throwable e) {
            String msg = RB.getString(this, "ModelServlet.CantCreateDeploymentManager");

            logger.error(msg, e);

            log(msg, e);

            logger.info("ModelServlet: Model deployer servlet init FAILED");
        }
    }

    public Logger getLogger() {
        return logger;
    }

    public ModelDeploymentService getDeploymentManager() {
        return deploymgr;
    }

    @Override
    protected void processCmd(RdsRequest request, RdsResponse response) throws ServletException, IOException {
        // Upper-casing makes operation names match the upper-case keys registered in doInit
        // regardless of the client's case.
        String operation = request.getMetaString(0).toUpperCase();

        RdsCmdProcessor rcp = getCmdProcessor(operation);

        if (rcp == null) {
            response.setError(RB.getString(this, "ModelServlet.UnsupportedOperation", operation));
            return;
        }

        // Checked after the operation lookup, so an unknown operation is reported as unsupported
        // even when no deployment service exists.
        if (deploymgr == null) {
            response.setError(RB.getString(this, "ModelServlet.NoDeploymentManager", operation));
            return;
        }

        // Binds the broker, HTTP request, response and servlet config to the current thread before
        // the processor runs, so code it calls through FlexContext sees this request.
        FlexContext.setThreadLocalObjects(null, null, getMessageBroker(), request.getHttpServletRequest(), response.getHttpServletResponse(), getServletConfig());

        rcp.processCmd(request, response);
    }
}
