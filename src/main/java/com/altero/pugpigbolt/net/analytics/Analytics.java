package com.altero.pugpigbolt.net.analytics;

import android.text.TextUtils;

import java.util.Map;

/**
 * Turns schema URIs into short names for providers: the part after "http://schema.pugpig.com/",
 * without a leading "attribute/", with "/" as "_" ("http://schema.pugpig.com/edition/id" gives
 * "edition_id", "http://schema.pugpig.com/attribute/plan" gives "plan"). Other keys are unchanged.
 */
public class Analytics
{
	private static final String SCHEMA = "http://schema.pugpig.com/";
	private static final String ATTRIBUTE = "attribute/";

	public static class Dimension
	{
		public static String stringDimensionFor(String key)
		{
			return shortName(key);
		}
	}

	public static class UserDimension
	{
		private static final String USER_ID = SCHEMA + "user/id";

		/** The user id in the user info, or null when there is none. */
		public static String userID(Map<String, String> userTrackInfo)
		{
			// An empty id is treated the same as none.
			String id = userTrackInfo.get(USER_ID);
			return TextUtils.isEmpty(id) ? null : id;
		}

		public static String shortDimensionFor(String key)
		{
			return shortName(key);
		}
	}

	public static String shortCustomTagNameFor(String group)
	{
		return shortName(group);
	}

	private static String shortName(String key)
	{
		// Null keys and keys outside the schema are returned unchanged.
		if (key == null || !key.startsWith(SCHEMA))
		{
			return key;
		}
		String name = key.substring(SCHEMA.length());
		if (name.startsWith(ATTRIBUTE))
		{
			name = name.substring(ATTRIBUTE.length());
		}
		return name.replace('/', '_');
	}
}
