// Stand-in for the Airship SDK (not served), only what AnalyticsUrbanAirship calls; state in memory.
package com.urbanairship.messagecenter;

import com.urbanairship.UAirship;

/** Counts how often the message centre was shown (there is no screen to show). */
public class MessageCenter
{
	private static final MessageCenter instance = new MessageCenter();
	private int timesShown;

	/** Throws IllegalStateException before UAirship.takeOff. */
	public static MessageCenter shared()
	{
		UAirship.shared();
		return instance;
	}

	public synchronized void showMessageCenter()
	{
		timesShown++;
	}
}
