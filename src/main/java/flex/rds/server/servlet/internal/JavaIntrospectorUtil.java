package flex.rds.server.servlet.internal;

import java.lang.reflect.Modifier;

public class JavaIntrospectorUtil
{
	/**
	 * Public instance fields are model properties.
	 */
	public static boolean isPublicField(int modifiers)
	{
		return Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers);
	}

	/**
	 * Public instance read methods are model properties.
	 */
	public static boolean isPublicAccessor(int modifiers)
	{
		// Same test as isPublicField, applied to the modifiers of read methods.
		return Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers);
	}
}
