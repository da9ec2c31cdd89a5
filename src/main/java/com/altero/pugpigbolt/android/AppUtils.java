package com.altero.pugpigbolt.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;

import com.altero.pugpigbolt.App;

// Build and runtime flags.
public class AppUtils
{
	// True for a debuggable build; false before App has a context.
	public static boolean isDebugMode()
	{
		Context context = App.getContext();
		return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Whether a downloaded (dynamic) config bundle may be loaded at start-up instead of the stock
	 * one. This build has no setting that forbids it, so it is always allowed.
	 */
	public static boolean allowConfigUpdates()
	{
		return true;
	}

	// True when the app's current configuration is in night mode; false before App has a context.
	public static boolean isAppInDarkmode()
	{
		Context context = App.getContext();
		if (context == null)
		{
			return false;
		}
		int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		return nightMode == Configuration.UI_MODE_NIGHT_YES;
	}
}
