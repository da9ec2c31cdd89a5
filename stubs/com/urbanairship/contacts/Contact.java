// Stand-in for the Airship SDK (not served), only what AnalyticsUrbanAirship calls; state in memory.
package com.urbanairship.contacts;

import com.urbanairship.channel.AttributeEditor;

import java.util.HashMap;
import java.util.Map;

/** A contact owns its attributes: identifying another named user or resetting starts afresh. */
public class Contact
{
	private String namedUserId;
	private final Map<String, String> attributes = new HashMap<>();

	public String getNamedUserId() { return namedUserId; }

	public void identify(String namedUserId)
	{
		if (!namedUserId.equals(this.namedUserId))
		{
			this.namedUserId = namedUserId;
			attributes.clear();
		}
	}

	public void reset()
	{
		namedUserId = null;
		attributes.clear();
	}

	public AttributeEditor editAttributes() { return new AttributeEditor(attributes); }

	public Map<String, String> getAttributes() { return new HashMap<>(attributes); }
}
