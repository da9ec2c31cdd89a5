package com.altero.pugpig.util;

import java.net.MalformedURLException;
import java.net.URL;

public class URLUtils
{
	// The URL for the string, or null when it is null or malformed.
	public static URL URLWithString(String s)
	{
		if (s == null)
		{
			return null;
		}
		try
		{
			// This only parses the string and never opens a connection.
			return new URL(s);
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}
}
