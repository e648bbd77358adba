package flex.rds.server.servlet.internal;

import java.util.Map;

/**
 * Describes types by class name for DelegatedDataServiceIntrospector.
 */
public interface TypeIntrospector
{
	/**
	 * ReflectiveTypeIntrospector accepts binary or canonical names, with one "[]" suffix for each
	 * array dimension.
	 */
	TypeInfo getTypeInfo(String className);

	/**
	 * @return the component type of an array type, else null
	 */
	TypeInfo getComponentType(String className);

	boolean isArray(String className);

	/**
	 * @return false for the types that map to a model type directly
	 */
	boolean shouldIntrospect(String className);

	/**
	 * @return the type of each public field and readable bean property, by name
	 */
	Map<String, TypeInfo> introspectProperties(String className);
}
