/*
 * Resolves class names through the given class loader and describes the classes as TypeInfo. Every
 * public method loads the class again through load, which accepts array suffixes, primitive names
 * and canonical names of nested classes. An unknown name throws IllegalArgumentException.
 */
package flex.rds.server.servlet.internal;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * TypeIntrospector over the classes that a class loader finds, by binary or canonical name, with
 * DataServiceIntrospector's type mapping.
 */
public class ReflectiveTypeIntrospector implements TypeIntrospector
{
	private static final Class<?>[] PRIMITIVES = { boolean.class, byte.class, short.class, int.class, long.class,
			float.class, double.class, char.class };

	private ClassLoader classLoader;

	public ReflectiveTypeIntrospector(ClassLoader classLoader)
	{
		this.classLoader = classLoader;
	}

	public TypeInfo getTypeInfo(String className)
	{
		return typeInfo(load(className));
	}

	public TypeInfo getComponentType(String className)
	{
		Class<?> clazz = load(className);
		return clazz.isArray() ? typeInfo(clazz.getComponentType()) : null;
	}

	public boolean isArray(String className)
	{
		return load(className).isArray();
	}

	public boolean shouldIntrospect(String className)
	{
		return !DataServiceIntrospector.isMappedType(load(className));
	}

	public Map<String, TypeInfo> introspectProperties(String className)
	{
		Class<?> clazz = load(className);
		Map<String, TypeInfo> properties = new LinkedHashMap<String, TypeInfo>();
		// Public fields come first. A bean property of the same name then replaces the field's
		// type but keeps its position in the map.
		for (Field field : clazz.getFields())
		{
			// getFields returns public fields, static ones included; this check leaves the static
			// ones out.
			if (JavaIntrospectorUtil.isPublicField(field.getModifiers()))
				properties.put(field.getName(), typeInfo(field.getType()));
		}
		try
		{
			// Stopping at Object leaves out the class property that getClass would add.
			for (PropertyDescriptor propertyDescriptor : Introspector.getBeanInfo(clazz, Object.class).getPropertyDescriptors())
			{
				Method readMethod = propertyDescriptor.getReadMethod();
				if (readMethod != null && JavaIntrospectorUtil.isPublicAccessor(readMethod.getModifiers()))
					properties.put(propertyDescriptor.getName(), typeInfo(propertyDescriptor.getPropertyType()));
			}
		}
		catch (IntrospectionException e)
		{
			// only the public fields are used then
		}
		return properties;
	}

	private static TypeInfo typeInfo(Class<?> clazz)
	{
		TypeInfo typeInfo = new TypeInfo();
		typeInfo.fiberType = DataServiceIntrospector.getFiberEquivalentType(clazz);
		typeInfo.javaType = clazz.getCanonicalName();
		return typeInfo;
	}

	private Class<?> load(String className)
	{
		if (className.endsWith("[]"))
			return Array.newInstance(load(className.substring(0, className.length() - 2)), 0).getClass();
		// Primitive names are matched by hand because Class.forName cannot load them by name.
		for (Class<?> primitive : PRIMITIVES)
		{
			if (primitive.getName().equals(className))
				return primitive;
		}
		// A canonical name of a nested class is loaded under its binary name.
		String binaryName = className;
		while (true)
		{
			try
			{
				// The class is loaded without running its static initialisers.
				return Class.forName(binaryName, false, classLoader);
			}
			catch (ClassNotFoundException e)
			{
				int dot = binaryName.lastIndexOf('.');
				if (dot < 0)
					throw new IllegalArgumentException("Class not found: " + className, e);
				// Each failure turns the last remaining dot into $. So a.b.Outer.Inner tries
				// a.b.Outer$Inner next, then a.b$Outer$Inner, and once no dot is left the name is
				// reported as not found.
				binaryName = binaryName.substring(0, dot) + '$' + binaryName.substring(dot + 1);
			}
		}
	}
}
