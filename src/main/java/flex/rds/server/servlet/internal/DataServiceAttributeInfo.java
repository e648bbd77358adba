/*
 * One entity attribute; getXML writes it as an id element when isId is set.
 */
package flex.rds.server.servlet.internal;

public class DataServiceAttributeInfo
{
	public String attributeName;
	public TypeInfo attributeTypeInfo;
	public boolean isId;
}
