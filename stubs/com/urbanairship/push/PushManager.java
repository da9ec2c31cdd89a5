// Stand-in for the Airship SDK (not served), only what AnalyticsUrbanAirship calls; state in memory.
package com.urbanairship.push;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/** Holds the user-notifications flag and the listener; the OS permission is read from Android. */
public class PushManager
{
	private final Context context;
	private NotificationListener notificationListener;
	private boolean userNotificationsEnabled;

	public PushManager(Context context)
	{
		this.context = context;
	}

	public synchronized void setNotificationListener(NotificationListener listener)
	{
		notificationListener = listener;
	}

	public synchronized void setUserNotificationsEnabled(boolean enabled)
	{
		userNotificationsEnabled = enabled;
	}

	public synchronized PushNotificationStatus getPushNotificationStatus()
	{
		return new PushNotificationStatus(userNotificationsEnabled, NotificationManagerCompat.from(context).areNotificationsEnabled());
	}
}
