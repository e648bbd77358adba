/*
 * Base of a handler for one RDS operation: processCmd reads an RdsRequest and fills an
 * RdsResponse, and addCmdProcessor hands each handler its servlet's context before storing it.
 */
package flex.rds.server;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Handles one RDS operation for the servlet it is registered with.
 */
public abstract class RdsCmdProcessor {

    private ServletContext servletContext;

    public abstract void processCmd(RdsRequest request, RdsResponse response) throws IOException, ServletException;

    public ServletContext getServletContext() {
        return servletContext;
    }

    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }
}
