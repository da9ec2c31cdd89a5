package com.altero.pugpigbolt.net.firebase;

import androidx.annotation.NonNull;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.analytics.Push;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives FCM tokens and messages and hands them to the push dispatcher, if there is one.
 */
public class AppFirebaseMessagingService extends FirebaseMessagingService
{
	@Override
	public void onNewToken(@NonNull String token)
	{
		// With no push provider the token is dropped; getFCMToken can fetch it again later.
		Push push = App.getAnalytics().pushDispatcher;
		if (push != null)
		{
			push.onNewToken(token);
		}
	}

	@Override
	public void onMessageReceived(@NonNull RemoteMessage remoteMessage)
	{
		Push push = App.getAnalytics().pushDispatcher;
		if (push != null)
		{
			push.onMessageReceived(remoteMessage);
		}
	}

	/**
	 * Fetches the current FCM token in the background and hands it to the push dispatcher.
	 * Failures (no Firebase app, FCM unreachable) are logged.
	 */
	public static void getFCMToken()
	{
		// FirebaseMessaging.getInstance throws when no Firebase app is initialised; that is caught
		// below.
		try
		{
			// Without an executor the listener runs on the main thread.
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
				if (!task.isSuccessful())
				{
					App.getLog().w("FCM token fetch failed: %s", task.getException());
					return;
				}
				// The dispatcher is read when the token arrives, so one set after the request
				// still receives it.
				Push push = App.getAnalytics().pushDispatcher;
				if (push != null)
				{
					push.onNewToken(task.getResult());
				}
			});
		}
		catch (Exception e)
		{
			App.getLog().w("FCM token request failed: %s", e.getLocalizedMessage());
		}
	}
}
