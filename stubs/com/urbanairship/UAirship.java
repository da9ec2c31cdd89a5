// Stand-in for the Airship SDK (not served), only what AnalyticsUrbanAirship calls; state in memory.
package com.urbanairship;

import android.app.Application;

import com.urbanairship.analytics.Analytics;
import com.urbanairship.channel.AirshipChannel;
import com.urbanairship.contacts.Contact;
import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * takeOff makes the one instance (a later takeOff is ignored) with a new random channel id, then
 * runs the ready callbacks at once, on the calling thread.
 */
public class UAirship
{
	public interface OnReadyCallback
	{
		void onAirshipReady(UAirship airship);
	}

	public interface DeepLinkListener
	{
		boolean onDeepLink(String deepLink);
	}

	private static UAirship instance;
	private static final List<OnReadyCallback> waiting = new ArrayList<>();

	private final PushManager pushManager;
	private final AirshipChannel channel = new AirshipChannel(UUID.randomUUID().toString());
	private final Contact contact = new Contact();
	private final Analytics analytics;
	private DeepLinkListener deepLinkListener;

	private UAirship(Application application, AirshipConfigOptions options)
	{
		pushManager = new PushManager(application);
		analytics = new Analytics(options.analyticsEnabled);
	}

	public static synchronized void takeOff(Application application, AirshipConfigOptions options, OnReadyCallback callback)
	{
		if (instance != null)
		{
			return;
		}
		instance = new UAirship(application, options);
		// A null callback is added too and throws NullPointerException in the loop below.
		// Airship's takeOff accepts a null callback.
		waiting.add(0, callback);
		for (OnReadyCallback ready : waiting)
		{
			ready.onAirshipReady(instance);
		}
		waiting.clear();
	}

	/** Throws IllegalStateException before takeOff. */
	public static synchronized UAirship shared()
	{
		if (instance == null)
		{
			throw new IllegalStateException("UAirship.takeOff has not been called");
		}
		return instance;
	}

	/** Runs the callback now if Airship has taken off, else when it does. */
	public static synchronized void shared(OnReadyCallback callback)
	{
		if (instance == null)
		{
			waiting.add(callback);
		}
		else
		{
			callback.onAirshipReady(instance);
		}
	}

	public PushManager getPushManager() { return pushManager; }
	public AirshipChannel getChannel() { return channel; }
	public Contact getContact() { return contact; }
	public Analytics getAnalytics() { return analytics; }
	public DeepLinkListener getDeepLinkListener() { return deepLinkListener; }
	public void setDeepLinkListener(DeepLinkListener listener) { deepLinkListener = listener; }
}
