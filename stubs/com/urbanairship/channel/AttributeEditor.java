// Stand-in for the Airship SDK (not served), only what AnalyticsUrbanAirship calls; state in memory.
package com.urbanairship.channel;

import java.util.HashMap;
import java.util.Map;

/** Collects attributes and writes them into the owner's map on apply. */
public class AttributeEditor
{
	private final Map<String, String> target;
	private final Map<String, String> pending = new HashMap<>();

	public AttributeEditor(Map<String, String> target)
	{
		this.target = target;
	}

	public AttributeEditor setAttribute(String key, String value)
	{
		pending.put(key, value);
		return this;
	}

	public void apply()
	{
		target.putAll(pending);
	}
}
