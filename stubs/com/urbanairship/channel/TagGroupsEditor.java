// Stand-in for the Airship SDK (not served), only what AnalyticsUrbanAirship calls; state in memory.
package com.urbanairship.channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Each set replaces the group's tags; nothing changes until apply, which runs them in order. */
public class TagGroupsEditor
{
	private final AirshipChannel channel;
	private final List<String> groups = new ArrayList<>();
	private final List<Set<String>> tags = new ArrayList<>();

	TagGroupsEditor(AirshipChannel channel)
	{
		this.channel = channel;
	}

	public TagGroupsEditor setTag(String group, String tag)
	{
		return setTags(group, Collections.singleton(tag));
	}

	public TagGroupsEditor setTags(String group, Set<String> groupTags)
	{
		groups.add(group);
		tags.add(new HashSet<>(groupTags));
		return this;
	}

	public void apply()
	{
		for (int i = 0; i < groups.size(); i++)
		{
			channel.setTags(groups.get(i), tags.get(i));
		}
	}
}
