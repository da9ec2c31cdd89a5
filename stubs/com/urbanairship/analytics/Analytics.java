// Stand-in for the Airship SDK (not served), only what AnalyticsUrbanAirship calls; state in memory.
package com.urbanairship.analytics;

import java.util.ArrayList;
import java.util.List;

/** Records events and screens; records nothing when analytics is disabled in the options. */
public class Analytics
{
	private final boolean enabled;
	private final List<CustomEvent> events = new ArrayList<>();
	private final List<String> screens = new ArrayList<>();

	public Analytics(boolean enabled)
	{
		this.enabled = enabled;
	}

	public synchronized void addEvent(CustomEvent event)
	{
		if (enabled) events.add(event);
	}

	public synchronized void trackScreen(String screen)
	{
		if (enabled) screens.add(screen);
	}

	public synchronized List<CustomEvent> getEvents() { return new ArrayList<>(events); }
}
