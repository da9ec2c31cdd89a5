/*
 * Each Action becomes an intent action string by a fixed prefix, and sendBroadcast, register and
 * onReceive all use it, so senders and receivers agree. register builds an IntentFilter from the
 * handler map's keys and registers one receiver for all of them. onReceive then runs the handler
 * whose action matches the incoming intent. LocalBroadcastManager.unregisterReceiver later takes
 * the receiver that register returns.
 */
package com.altero.pugpigbolt.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.Map;

// Typed app-wide events over LocalBroadcastManager; the extras travel as the handler's Bundle.
public class AppBroadcastReceiver extends BroadcastReceiver
{
	public enum Action { AuthorisationUpdated, AppIsReady, TextSizeChanged }

	private final Map<Action, IRunnableWith<Bundle>> handlers;

	private AppBroadcastReceiver(Map<Action, IRunnableWith<Bundle>> handlers)
	{
		this.handlers = handlers;
	}

	private static String intentAction(Action action)
	{
		// E.g. AppIsReady gives "com.altero.pugpigbolt.AppIsReady"; renaming a constant changes
		// its action string.
		return "com.altero.pugpigbolt." + action.name();
	}

	public static void sendBroadcast(LocalBroadcastManager manager, Action action, @Nullable Bundle extras)
	{
		Intent intent = new Intent(intentAction(action));
		if (extras != null) {
			intent.putExtras(extras);
		}
		manager.sendBroadcast(intent);
	}

	public static AppBroadcastReceiver register(Context context, Map<Action, IRunnableWith<Bundle>> handlers)
	{
		AppBroadcastReceiver receiver = new AppBroadcastReceiver(handlers);
		IntentFilter filter = new IntentFilter();
		// Only Actions that have a handler are in the filter, so other Actions never reach this
		// receiver.
		for (Action action : handlers.keySet()) {
			filter.addAction(intentAction(action));
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		return receiver;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		for (Map.Entry<Action, IRunnableWith<Bundle>> entry : handlers.entrySet()) {
			if (intentAction(entry.getKey()).equals(intent.getAction())) {
				Bundle extras = intent.getExtras();
				// An intent sent with null extras carries none, so the handler gets an empty
				// Bundle rather than null.
				entry.getValue().run(extras != null ? extras : new Bundle());
			}
		}
	}
}
