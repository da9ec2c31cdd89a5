package com.altero.pugpig.util;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A loosely typed map in the style of NSDictionary, for user info and subscriber data. Keys keep
 * their insertion order.
 */
public class Dictionary
{
	/**
	 * LinkedHashMap keeps insertion order. Putting an existing key again keeps its first position.
	 */
	private final Map<String, Object> values = new LinkedHashMap<>();

	// Value first, then key. A null value removes the key.
	public void setObject(Object value, String key)
	{
		if (value == null)
		{
			values.remove(key);
		}
		else
		{
			values.put(key, value);
		}
	}

	public Object objectForKey(String key)
	{
		return values.get(key);
	}

	/**
	 * Every entry with its value as text (String.valueOf); a null dictionary gives an empty map.
	 */
	public static Map<String, String> toStringMap(Dictionary dictionary)
	{
		Map<String, String> map = new LinkedHashMap<>();
		if (dictionary != null)
		{
			for (Map.Entry<String, Object> entry : dictionary.values.entrySet())
			{
				// Null values are never stored, so "null" never appears here. Other values give
				// their toString, e.g. 3 gives "3".
				map.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
		return map;
	}

	// JSON null values are left out; a null object gives an empty dictionary.
	public static Dictionary fromJSON(JSONObject json)
	{
		Dictionary dictionary = new Dictionary();
		if (json != null)
		{
			for (Iterator<String> keys = json.keys(); keys.hasNext(); )
			{
				String key = keys.next();
				// isNull is true for JSONObject.NULL. Passing null to setObject removes the key,
				// so that entry is dropped.
				dictionary.setObject(json.isNull(key) ? null : json.opt(key), key);
			}
		}
		return dictionary;
	}
}
