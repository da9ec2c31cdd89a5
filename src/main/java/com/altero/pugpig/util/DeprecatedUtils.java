/*
 * Wraps URLEncoder so callers don't have to handle its checked exception.
 */
package com.altero.pugpig.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DeprecatedUtils
{
	// Form-encodes s as UTF-8 (spaces become '+').
	public static String urlEncode(String s)
	{
		try
		{
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Every Java platform supports UTF-8, so this is not expected to be reached.
			throw new IllegalStateException(e);
		}
	}
}
