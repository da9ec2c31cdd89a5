package com.altero.pugpigbolt.android;

import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;

import com.altero.pugpigbolt.App;

// Build and runtime flags.
public class AppUtils
{
	// True for a debuggable build.
	public static boolean isDebugMode()
	{
		// This reads the installed app's debuggable flag at runtime.
		return (App.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Whether a downloaded (dynamic) config bundle may be loaded at start-up instead of the stock
	 * one. This build has no setting that forbids it, so it is always allowed.
	 */
	public static boolean allowConfigUpdates()
	{
		return true;
	}

	// True when the app's current configuration is in night mode.
	public static boolean isAppInDarkmode()
	{
		// This keeps only the night bits of uiMode. UI_MODE_NIGHT_UNDEFINED counts as not dark.
		int nightMode = App.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		return nightMode == Configuration.UI_MODE_NIGHT_YES;
	}
}
