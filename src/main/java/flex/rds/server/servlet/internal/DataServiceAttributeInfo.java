package flex.rds.server.servlet.internal;

public class DataServiceAttributeInfo
{
	public String attriuteName;
	public TypeInfo attributeTypeInfo;
	public boolean isId;
}
