/*
 * Maps exact canonical Java type names to model type names, and offers assignability checks for
 * type families the map does not list. Name lookups match only the listed names, while the isJava
 * checks also accept subtypes, so an ArrayList counts as a collection.
 */
package flex.rds.server.servlet.internal;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * The model types of the Java types that map to one directly, by canonical name.
 */
public class JavatoFiberTypeMap
{
	/**
	 * This field is declared above the static block because static initialisers run in text order;
	 * put would otherwise find it null.
	 */
	private static final Map<String, String> typeMap = new HashMap<String, String>();

	static
	{
		put("boolean", Boolean.class, "boolean");
		put("byte", Byte.class, "byte");
		put("short", Short.class, "short");
		put("int", Integer.class, "integer");
		put("long", Long.class, "long");
		put("float", Float.class, "float");
		put("double", Double.class, "double");
		// char has no model type of its own and maps to string.
		put("char", Character.class, "string");
		typeMap.put(String.class.getCanonicalName(), "string");
		typeMap.put(Object.class.getCanonicalName(), "opaque");
		typeMap.put(java.util.Date.class.getCanonicalName(), "date");
		typeMap.put(java.util.Calendar.class.getCanonicalName(), "date");
		typeMap.put(java.sql.Date.class.getCanonicalName(), "date");
		typeMap.put(java.sql.Time.class.getCanonicalName(), "time");
		typeMap.put(java.sql.Timestamp.class.getCanonicalName(), "timestamp");
	}

	private static void put(String primitive, Class<?> wrapper, String fiberType)
	{
		// Each primitive is keyed by its own name and its wrapper by canonical name, so both int
		// and java.lang.Integer give integer.
		typeMap.put(primitive, fiberType);
		typeMap.put(wrapper.getCanonicalName(), fiberType);
	}

	public static boolean contains(String canonicalName)
	{
		return typeMap.containsKey(canonicalName);
	}

	public static String get(String canonicalName)
	{
		// Returns null for any name not in the map, including array names such as int[].
		return typeMap.get(canonicalName);
	}

	public static boolean isJavaCollection(Class<?> clazz)
	{
		return Collection.class.isAssignableFrom(clazz);
	}

	public static boolean isJavaMap(Class<?> clazz)
	{
		return Map.class.isAssignableFrom(clazz);
	}

	public static boolean isJavaEnum(Class<?> clazz)
	{
		return clazz.isEnum();
	}

	public static boolean isJavaBigDecimal(Class<?> clazz)
	{
		return BigDecimal.class.isAssignableFrom(clazz);
	}

	public static boolean isJavaBigInteger(Class<?> clazz)
	{
		return BigInteger.class.isAssignableFrom(clazz);
	}

	public static boolean isJavaDictionary(Class<?> clazz)
	{
		return Dictionary.class.isAssignableFrom(clazz);
	}

	public static boolean isJavaDocument(Class<?> clazz)
	{
		return Document.class.isAssignableFrom(clazz);
	}
}
