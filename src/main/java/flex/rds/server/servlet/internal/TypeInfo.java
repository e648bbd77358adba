package flex.rds.server.servlet.internal;

/**
 * A type as the model sees it (fiberType) and as Java names it (javaType).
 */
public class TypeInfo
{
	/**
	 * ReflectiveTypeIntrospector fills fiberType from getFiberEquivalentType and javaType with the
	 * canonical name.
	 */
	public String fiberType;
	public String javaType;
}
