// Stand-in for the Airship SDK (not served), only what AnalyticsUrbanAirship calls; state in memory.
package com.urbanairship.push.fcm;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

/** Keeps the last FCM token and the messages handed over; it shows no notifications. */
public class AirshipFirebaseIntegration
{
	private static String token;
	private static final List<RemoteMessage> messages = new ArrayList<>();

	public static synchronized void processNewToken(Context context, String newToken)
	{
		token = newToken;
	}

	public static synchronized void processMessageSync(Context context, RemoteMessage message)
	{
		messages.add(message);
	}
}
