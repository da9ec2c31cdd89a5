package com.altero.pugpigbolt.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON parsing that never gives null: input that is null or not valid JSON of the expected kind
 * gives an empty object or array.
 */
public class JSONUtils
{
	public static JSONObject parse(String json)
	{
		if (json != null)
		{
			try
			{
				return new JSONObject(json);
			}
			catch (JSONException e)
			{
				// falls through to the empty object
			}
		}
		return new JSONObject();
	}

	public static JSONArray parseArray(String json)
	{
		if (json != null)
		{
			try
			{
				return new JSONArray(json);
			}
			catch (JSONException e)
			{
				// falls through to the empty array
			}
		}
		return new JSONArray();
	}
}
