package com.altero.pugpigbolt.util;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds an object from a class name given in the config.
 */
public class ClassUtils
{
	private static final Map<Class<?>, Class<?>> boxes = new HashMap<>();

	static
	{
		boxes.put(boolean.class, Boolean.class);
		boxes.put(int.class, Integer.class);
		boxes.put(long.class, Long.class);
		boxes.put(float.class, Float.class);
		boxes.put(double.class, Double.class);
		boxes.put(short.class, Short.class);
		boxes.put(byte.class, Byte.class);
		boxes.put(char.class, Character.class);
	}

	/**
	 * The name is taken as a fully qualified class name, or else as a class in defaultPackage. The
	 * class must be a type, and one of its public constructors must accept ctorArgs by their
	 * runtime types (a Boolean fits a boolean parameter, a subclass fits its superclass). Returns
	 * null when any of this fails or the constructor throws.
	 */
	public static <T> T instanceFromName(String name, String defaultPackage, Class<T> type, Object... ctorArgs)
	{
		if (name == null || name.isEmpty())
		{
			return null;
		}

		Class<?> cls = classForName(name);
		if (cls == null && defaultPackage != null)
		{
			cls = classForName(defaultPackage + "." + name);
		}
		if (cls == null || !type.isAssignableFrom(cls))
		{
			return null;
		}

		for (Constructor<?> constructor : cls.getConstructors())
		{
			if (accepts(constructor.getParameterTypes(), ctorArgs))
			{
				try
				{
					return type.cast(constructor.newInstance(ctorArgs));
				}
				catch (Exception | LinkageError e)
				{
					return null;
				}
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

	private static boolean accepts(Class<?>[] parameterTypes, Object[] args)
	{
		if (parameterTypes.length != args.length)
		{
			return false;
		}
		for (int i = 0; i < args.length; i++)
		{
			Class<?> parameterType = parameterTypes[i];
			if (args[i] == null)
			{
				if (parameterType.isPrimitive())
				{
					return false;
				}
			}
			else
			{
				Class<?> boxed = parameterType.isPrimitive() ? boxes.get(parameterType) : parameterType;
				if (!boxed.isInstance(args[i]))
				{
					return false;
				}
			}
		}
		return true;
	}
}
