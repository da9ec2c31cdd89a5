// Stand-in for the Airship SDK (not served), only what AnalyticsUrbanAirship calls; state in memory.
package com.urbanairship.push;

public class PushNotificationStatus
{
	private final boolean userNotificationsEnabled;
	private final boolean notificationsAllowed;

	public PushNotificationStatus(boolean userNotificationsEnabled, boolean notificationsAllowed)
	{
		this.userNotificationsEnabled = userNotificationsEnabled;
		this.notificationsAllowed = notificationsAllowed;
	}

	public boolean isUserNotificationsEnabled() { return userNotificationsEnabled; }
	public boolean getAreNotificationsAllowed() { return notificationsAllowed; }
}
