package com.altero.pugpigbolt.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class FileUtils
{
	/**
	 * Joins a directory path and a name with exactly one "/" between them, so "/files" + "/cache/"
	 * gives "/files/cache/".
	 */
	public static String appendPath(String base, String name)
	{
		String left = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
		String right = name.startsWith("/") ? name.substring(1) : name;
		return left + "/" + right;
	}

	/**
	 * The file: URL of a local path, or null if none can be made.
	 */
	public static URL fileURLWithPath(String path)
	{
		try
		{
			return new File(path).toURI().toURL();
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}
}
