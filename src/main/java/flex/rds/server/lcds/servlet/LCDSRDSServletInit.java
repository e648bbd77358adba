/*
 * Supplies the table that maps RDS command names to the servlet classes that handle them. Each
 * call to getServletCommandMap builds a new HashMap, so a caller that changes one result does not
 * affect later calls.
 */
package flex.rds.server.lcds.servlet;

import flex.rds.server.servlet.DbFuncsServlet;
import flex.rds.server.servlet.FBDataServicesServlet;
import flex.rds.server.servlet.IRDSServletInit;
import flex.rds.server.servlet.ModelServlet;
import flex.rds.server.servlet.ServerInfoServlet;

import java.util.HashMap;
import java.util.Map;

public class LCDSRDSServletInit implements IRDSServletInit{

	public Map<String, Class> getServletCommandMap() {
		Map<String, Class> result = new HashMap<String, Class>();
		result.put("DBFUNCS", DbFuncsServlet.class);
		result.put("LCDS_MODEL", ModelServlet.class);
		result.put("LCDS_DATASERVICE_INTROSPECTOR", FBDataServicesServlet.class); 
        result.put("LCDS_SERVER_INFO", ServerInfoServlet.class);
		return result;
	}

}
