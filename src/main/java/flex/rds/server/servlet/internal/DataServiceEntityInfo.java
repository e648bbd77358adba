package flex.rds.server.servlet.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One entity of the model: its type, its attributes in the order they were added, and its
 * filters.
 */
public class DataServiceEntityInfo
{
	public String destinationId;
	public TypeInfo entityTypeInfo;
	Map<String, DataServiceAttributeInfo> attributeInfos = new LinkedHashMap<String, DataServiceAttributeInfo>();
	List<DataServiceFilterInfo> filterInfos = new ArrayList<DataServiceFilterInfo>();

	public void addAttributeInfo(DataServiceAttributeInfo attributeInfo)
	{
		// A second attribute with the same name replaces the first but keeps the first one's
		// position.
		attributeInfos.put(attributeInfo.attributeName, attributeInfo);
	}

	public DataServiceAttributeInfo getAttributeInfo(String attributeName)
	{
		return attributeInfos.get(attributeName);
	}

	public void addFilterInfo(DataServiceFilterInfo filterInfo)
	{
		// Filters are kept in a list, so filters with the same name are all kept, in the order
		// added.
		filterInfos.add(filterInfo);
	}
}
