package flex.rds.server.servlet;

import java.util.Map;

/**
 * Names the servlet class that answers each RDS command.
 */
public interface IRDSServletInit {

	/**
	 * Keys are ACTION values, matched regardless of case. Each class must extend HttpServlet and
	 * have an accessible no-argument constructor.
	 */
	Map<String, Class> getServletCommandMap();
}
