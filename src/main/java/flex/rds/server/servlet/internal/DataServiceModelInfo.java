/*
 * Holds the introspected entities keyed by class name and writes them out as model XML. The Class
 * overloads key by getName(), so a String key must use that form, such as a.Outer$Inner for a
 * nested class. Adding a name again replaces the entity but keeps its first position. getXML
 * writes each entity with its id and property elements, followed by its filters.
 */
package flex.rds.server.servlet.internal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entities found by an introspection, by class name, in the order they were added; getXML
 * writes them as the model XML.
 */
public class DataServiceModelInfo
{
	private Map<String, DataServiceEntityInfo> entityInfos = new LinkedHashMap<String, DataServiceEntityInfo>();

	public void addDataServiceEntityInfo(Class<?> clazz, DataServiceEntityInfo entityInfo)
	{
		addDataServiceEntityInfo(clazz.getName(), entityInfo);
	}

	public void addDataServiceEntityInfo(String className, DataServiceEntityInfo entityInfo)
	{
		entityInfos.put(className, entityInfo);
	}

	public DataServiceEntityInfo getDataServiceEntityInfo(Class<?> clazz)
	{
		return getDataServiceEntityInfo(clazz.getName());
	}

	public DataServiceEntityInfo getDataServiceEntityInfo(String className)
	{
		return entityInfos.get(className);
	}

	public String getXML()
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<model>\n");
		for (DataServiceEntityInfo entityInfo : entityInfos.values())
		{
			// Every name and type written must be non-null, since escape calls replace on it. Only
			// destinationId may be null.
			sb.append("  <entity name=\"").append(escape(entityInfo.entityTypeInfo.fiberType))
			  .append("\" javaType=\"").append(escape(entityInfo.entityTypeInfo.javaType)).append('"');
			if (entityInfo.destinationId != null)
				sb.append(" destination=\"").append(escape(entityInfo.destinationId)).append('"');
			sb.append(">\n");
			for (DataServiceAttributeInfo attributeInfo : entityInfo.attributeInfos.values())
			{
				sb.append("    <").append(attributeInfo.isId ? "id" : "property");
				appendType(sb, attributeInfo.attributeName, attributeInfo.attributeTypeInfo);
			}
			for (DataServiceFilterInfo filterInfo : entityInfo.filterInfos)
			{
				sb.append("    <filter name=\"").append(escape(filterInfo.functionName)).append('"');
				if (filterInfo.isDefaultFill)
					sb.append(" default=\"true\"");
				// A filter with no arguments closes itself, for example <filter name="all"
				// default="true"/>.
				if (filterInfo.argumentInfos.isEmpty())
				{
					sb.append("/>\n");
					continue;
				}
				sb.append(">\n");
				for (ArgumentInfo argumentInfo : filterInfo.argumentInfos)
				{
					sb.append("      <argument");
					appendType(sb, argumentInfo.argumentName, argumentInfo.argumentTypeInfo);
				}
				sb.append("    </filter>\n");
			}
			sb.append("  </entity>\n");
		}
		return sb.append("</model>\n").toString();
	}

	private static void appendType(StringBuilder sb, String name, TypeInfo typeInfo)
	{
		// For name id, type integer and Java type java.lang.Integer, this appends name="id"
		// type="integer" javaType="java.lang.Integer"/>.
		sb.append(" name=\"").append(escape(name)).append("\" type=\"").append(escape(typeInfo.fiberType))
		  .append("\" javaType=\"").append(escape(typeInfo.javaType)).append("\"/>\n");
	}

	private static String escape(String value)
	{
		// The & is replaced first so that the entities added by the later replacements are not
		// escaped again; a<b becomes a&lt;b.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
