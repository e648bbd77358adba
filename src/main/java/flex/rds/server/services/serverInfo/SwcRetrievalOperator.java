/*
 * Sends one of four swc libraries from the web application's /WEB-INF/flex/ tree back to the
 * client as response metadata. The request's metadata at index 1 picks the library from nameMap.
 * Index 2 chooses the resource bundle variant, and index 3 names its locale. The chosen pieces are
 * joined into a resource path, and the parent servlet reads that resource whole into the response.
 */
package flex.rds.server.services.serverInfo;

import flex.rds.server.RdsCmdProcessor;
import flex.rds.server.RdsRequest;
import flex.rds.server.RdsResponse;
import flex.rds.server.servlet.ServerInfoServlet;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * rdscmd processor that retrieves a swc library and sends it to the client.
 * expects an integer argument indicating the swc library to be retrieved,
 * optionally followed by a flag selecting the resource bundle swc and a locale.
 */
public class SwcRetrievalOperator extends RdsCmdProcessor {
    protected ServerInfoServlet parent;

    /**
     * Keys into nameMap; a request's index must equal one of these values to be served.
     */
    public static int FDS_SWC = 0;
    public static int PLAYER_FDS_SWC = 1;
    public static int AIR_FDS_SWC = 2;
    public static int FIBER_SWC = 3;

    /**
     * Maps each library index to its path below libs/ or locale/<locale>/, without the .swc
     * suffix.
     */
    private Map<Integer, String> nameMap;

    public SwcRetrievalOperator(ServerInfoServlet parent) {
        this.parent = parent;

        nameMap = new HashMap<Integer, String>();

        nameMap.put(FDS_SWC, "fds");
        nameMap.put(PLAYER_FDS_SWC, "player/playerfds");
        nameMap.put(AIR_FDS_SWC, "air/airfds");
        nameMap.put(FIBER_SWC, "fiber");
    }

    /**
     * retrieves the desired swc file
     *
     * @param request
     *            request
     * @param response
     *            response
     * @throws IOException
     *             IOException
     * @throws ServletException
     *             ServletException
     */
    @Override
    public void processCmd(RdsRequest request, RdsResponse response)
            throws IOException, ServletException {
        // A missing or non-numeric index falls back to -1, which is not in nameMap and so is
        // rejected below.
        int index = parent.getMetaInteger(request, 1, -1);
        boolean retrieveRB = parent.getMetaBoolean(request, 2, false);
        String locale = parent.getMetaString(request, 3, "en_US");
        if (!nameMap.containsKey(index)) {
            throw new ServletException(MessageFormat.format("Invalid key for swc retrieval: {0}", index));
        }

        String swcToRetrieve = nameMap.get(index);
        String baseLocation = "/WEB-INF/flex/";
        if (retrieveRB) {
            // Keeps the locale to a single directory name directly under locale/, so the bundle
            // path cannot climb out of it.
            if (locale != null && (locale.indexOf('/') >= 0 || locale.indexOf('\\') >= 0
                    || locale.equals(".") || locale.equals(".."))) {
                throw new ServletException(MessageFormat.format("Invalid locale for swc retrieval: {0}", locale));
            }
            baseLocation = baseLocation + "locale/" + locale + "/";
            swcToRetrieve = swcToRetrieve + "_rb";
        } else {
            baseLocation = baseLocation + "libs/";
        }

        // Example: index 1 with the bundle flag and en_US gives
        // /WEB-INF/flex/locale/en_US/player/playerfds_rb.swc; without the flag it gives
        // /WEB-INF/flex/libs/player/playerfds.swc.
        swcToRetrieve = baseLocation + swcToRetrieve + ".swc";

        InputStream is = getServletContext().getResourceAsStream(swcToRetrieve);
        if (is == null) {
            throw new ServletException(MessageFormat.format("Swc for retrieval not found: {0}", swcToRetrieve));
        }
        try {
            parent.writeStreamToResponse(is, response);
        } finally {
            is.close();
        }
    }
}
