package com.altero.pugpigbolt.util;

import java.util.Locale;

public class BooleanUtils
{
	/**
	 * "true", "yes", "y", "on" and "1" (any case, surrounding spaces ignored) are true; null and
	 * anything else are false.
	 */
	public static boolean parsePermissive(String value)
	{
		if (value == null)
		{
			return false;
		}
		switch (value.trim().toLowerCase(Locale.ROOT))
		{
			case "true":
			case "yes":
			case "y":
			case "on":
			case "1":
				return true;
			default:
				return false;
		}
	}
}
