/*
 * Answers the database commands of RDS. The first request item names the data source and the
 * second the operation, upper-cased so that case does not matter. DSNINFO answers one item per
 * data source name, and TABLEINFO opens a connection to the named source and answers one item per
 * table. The DataSourceService built in doInit serves both.
 */
package flex.rds.server.servlet;

import flex.rds.server.RdsRequest;
import flex.rds.server.RdsResponse;
import flex.rds.server.services.DataSourceService;
import flex.rds.server.util.RB;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.sql.DataSource;
import javax.sql.XADataSource;

/**
 * Servlet that serves the data source commands: DSNINFO lists the data source names, TABLEINFO
 * the tables of one data source.
 */
public class DbFuncsServlet extends RdsCmdProcessorCompositeServlet {

    private static final long serialVersionUID = 1L;

    private DataSourceService dataSourceService;

    @Override
    protected void doInit() throws ServletException {
        // The init-param "appServer" names the server where getServerInfo() does not.
        dataSourceService = new DataSourceService(getServletContext().getServerInfo(), getInitParameter("appServer"));
    }

    @Override
    protected void processCmd(RdsRequest req, RdsResponse resp) throws ServletException, IOException {
        String dsn = req.getMetaString(0);
        String operation = req.getMetaString(1).toUpperCase();
        if ("DSNINFO".equals(operation)) {
            for (String name : dataSourceService.getDataSources()) {
                resp.addMetaData(name);
            }
        } else if ("TABLEINFO".equals(operation)) {
            Object ds = dataSourceService.getDataSource(dsn);
            // The source may be either kind. The result set and then the connection are closed
            // when the loop ends or fails.
            try (Connection con = ds instanceof DataSource ? ((DataSource) ds).getConnection()
                    : ((XADataSource) ds).getXAConnection().getConnection();
                 ResultSet rs = con.getMetaData().getTables(null, null, "%", null)) {
                while (rs.next()) {
                    // A row with no catalog, schema PUBLIC, table ORDERS and type TABLE becomes
                    // "","PUBLIC","ORDERS","TABLE".
                    resp.addMetaData(quote(rs.getString("TABLE_CAT")) + "," + quote(rs.getString("TABLE_SCHEM")) + ","
                            + quote(rs.getString("TABLE_NAME")) + "," + quote(rs.getString("TABLE_TYPE")));
                }
            } catch (SQLException e) {
                resp.setError(e.getMessage(), e);
            }
        } else {
            resp.setError(RB.getString(this, "DbFuncsServlet.UnsupportedOperation", operation));
        }
    }

    private static String quote(String value) {
        return "\"" + (value == null ? "" : value) + "\"";
    }
}
