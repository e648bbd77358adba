/*
 * Dispatches each RDS request to the command servlet named by the ACTION in its query string. init
 * builds the dispatch table once: it creates the IRDSServletInit class, then creates and
 * initialises each command servlet and stores it under the upper-cased command name. service looks
 * the action up without regard to case and hands over the whole request, and destroy passes on to
 * every command servlet.
 */
package flex.rds.server.servlet;

import flex.rds.server.RdsResponse;
import flex.rds.server.util.RB;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Entry point of the RDS commands: hands each request to the servlet of its ACTION, as named by
 * the IRDSServletInit class of the init-param "rdsServletInit".
 */
public class RdsFrontEndServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private Map<String, HttpServlet> servlets = new HashMap<String, HttpServlet>();

    @Override
    public void init() throws ServletException {
        try {
            // The init class and every command servlet class need a no-argument constructor.
            // Reflective failures are rethrown as a ServletException.
            IRDSServletInit servletInit = (IRDSServletInit) Class.forName(getInitParameter("rdsServletInit"))
                    .getDeclaredConstructor().newInstance();
            for (Map.Entry<String, Class> entry : servletInit.getServletCommandMap().entrySet()) {
                HttpServlet servlet = (HttpServlet) entry.getValue().getDeclaredConstructor().newInstance();
                // Each command servlet sees this servlet's context and init-params under the
                // command's name, so DbFuncsServlet reads its appServer parameter from the front
                // servlet's configuration.
                servlet.init(commandConfig(entry.getKey()));
                servlets.put(entry.getKey().toUpperCase(), servlet);
            }
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        }
    }

    private ServletConfig commandConfig(final String command) {
        return new ServletConfig() {
            public String getServletName() {
                return command;
            }

            public ServletContext getServletContext() {
                return RdsFrontEndServlet.this.getServletContext();
            }

            public String getInitParameter(String name) {
                return RdsFrontEndServlet.this.getInitParameter(name);
            }

            public Enumeration<String> getInitParameterNames() {
                return RdsFrontEndServlet.this.getInitParameterNames();
            }
        };
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // ACTION is read from the query string: getParameter could consume a form-encoded body.
        String action = null;
        String query = req.getQueryString();
        // The last ACTION pair wins. Its value is taken as written, without URL decoding, and the
        // key match is case-sensitive.
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("ACTION=")) {
                action = pair.substring("ACTION=".length());
            }
        }
        // Keys were upper-cased at init, so ACTION=lcds_server_info finds LCDS_SERVER_INFO.
        HttpServlet servlet = action == null ? null : servlets.get(action.toUpperCase());
        if (servlet == null) {
            RdsResponse response = new RdsResponse(resp);
            response.setError(RB.getString(this, "RdsFrontEndServlet.UnknownAction", action));
            response.write();
            return;
        }
        // HttpServlet.service dispatches by HTTP method, so the command servlet's doPost answers a
        // POST.
        servlet.service(req, resp);
    }

    @Override
    public void destroy() {
        for (HttpServlet servlet : servlets.values()) {
            servlet.destroy();
        }
    }
}
