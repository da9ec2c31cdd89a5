// Stand-in for the Airship SDK (not served), only what AnalyticsUrbanAirship calls; state in memory.
package com.urbanairship.preferencecenter;

import com.urbanairship.UAirship;

/** Records the id of the preference centre last opened (there is no screen to show). */
public class PreferenceCenter
{
	private static final PreferenceCenter instance = new PreferenceCenter();
	private String openedId;

	/** Throws IllegalStateException before UAirship.takeOff. */
	public static PreferenceCenter shared()
	{
		UAirship.shared();
		return instance;
	}

	public synchronized void open(String preferenceCenterId)
	{
		openedId = preferenceCenterId;
	}

	public synchronized String getOpenedId() { return openedId; }
}
