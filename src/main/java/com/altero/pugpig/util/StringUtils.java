package com.altero.pugpig.util;

public class StringUtils
{
	// At most the first maxLength characters of s; null stays null.
	public static String prefix(String s, int maxLength)
	{
		// Length is counted in UTF-16 chars, e.g. prefix("abcdef", 3) gives "abc".
		if (s == null || s.length() <= maxLength)
		{
			return s;
		}
		return s.substring(0, maxLength);
	}
}
