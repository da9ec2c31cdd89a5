package com.altero.pugpigbolt.util;

import java.lang.reflect.Constructor;

/**
 * Builds an object from a class name given in the config.
 */
public class ClassUtils
{
	/**
	 * The name is taken as a fully qualified class name, or else as a class in defaultPackage. The
	 * class must be a type, and one of its public constructors must accept ctorArgs (as reflection
	 * passes them: a Boolean fits a boolean parameter, a subclass fits its superclass). Returns
	 * null when any of this fails or the constructor throws.
	 */
	public static <T> T instanceFromName(String name, String defaultPackage, Class<T> type, Object... ctorArgs)
	{
		Class<?> cls = classForName(name);
		if (cls == null)
		{
			cls = classForName(defaultPackage + "." + name);
		}
		if (cls == null || !type.isAssignableFrom(cls))
		{
			return null;
		}

		for (Constructor<?> constructor : cls.getConstructors())
		{
			try
			{
				return type.cast(constructor.newInstance(ctorArgs));
			}
			catch (IllegalArgumentException e)
			{
				// Not this constructor's parameters: try the next one
			}
			catch (Exception | LinkageError e)
			{
				return null;
			}
		}
		return null;
	}

	private static Class<?> classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException | LinkageError e)
		{
			return null;
		}
	}
}
