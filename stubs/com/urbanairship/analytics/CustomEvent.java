// Stand-in for the Airship SDK (not served), only what AnalyticsUrbanAirship calls; state in memory.
package com.urbanairship.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent
{
	private final String eventName;
	private final Map<String, String> properties;

	private CustomEvent(String eventName, Map<String, String> properties)
	{
		this.eventName = eventName;
		this.properties = properties;
	}

	public String getEventName() { return eventName; }
	/**
	 * This gives a plain string map, while in the Airship SDK the properties are a JsonMap of
	 * typed values.
	 */
	public Map<String, String> getProperties() { return properties; }

	public static class Builder
	{
		private final String eventName;
		private final Map<String, String> properties = new LinkedHashMap<>();

		public Builder(String eventName)
		{
			this.eventName = eventName;
		}

		public Builder addProperty(String name, String value)
		{
			properties.put(name, value);
			return this;
		}

		public CustomEvent build()
		{
			return new CustomEvent(eventName, new LinkedHashMap<>(properties));
		}
	}
}
