// Stand-in for the Airship SDK (not served), only what AnalyticsUrbanAirship calls; state in memory.
package com.urbanairship.channel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AirshipChannel
{
	private final String id;
	private final Map<String, Set<String>> tagGroups = new HashMap<>();

	public AirshipChannel(String id)
	{
		this.id = id;
	}

	/**
	 * Never null here; Airship's is null before the channel is created.
	 */
	public String getId() { return id; }

	public TagGroupsEditor editTagGroups()
	{
		return new TagGroupsEditor(this);
	}

	public synchronized Map<String, Set<String>> getTagGroups()
	{
		return new HashMap<>(tagGroups);
	}

	/** Blank tags are dropped; a group left with no tags is removed. */
	synchronized void setTags(String group, Set<String> tags)
	{
		Set<String> kept = new HashSet<>();
		for (String tag : tags)
		{
			if (tag != null && !tag.trim().isEmpty()) kept.add(tag.trim());
		}
		if (kept.isEmpty())
		{
			tagGroups.remove(group);
		}
		else
		{
			tagGroups.put(group, kept);
		}
	}
}
