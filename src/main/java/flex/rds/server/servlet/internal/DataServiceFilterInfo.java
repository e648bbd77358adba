/*
 * One filter of an entity; getXML writes its arguments in list order.
 */
package flex.rds.server.servlet.internal;

import java.util.ArrayList;
import java.util.List;

public class DataServiceFilterInfo
{
	public boolean isDefaultFill;
	public String functionName;
	public List<ArgumentInfo> argumentInfos = new ArrayList<ArgumentInfo>();
}
