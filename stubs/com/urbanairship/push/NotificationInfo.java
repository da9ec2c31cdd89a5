// Stand-in for the Airship SDK (not served), only what AnalyticsUrbanAirship calls; state in memory.
package com.urbanairship.push;

public class NotificationInfo
{
	private final PushMessage message;

	public NotificationInfo(PushMessage message)
	{
		this.message = message;
	}

	public PushMessage getMessage() { return message; }
}
