package com.altero.pugpigbolt.android;

import com.altero.pugpig.util.UserDefaults;

// Counts app launches, the measure an in-app review prompt is based on.
public class ReviewManager
{
	private static final String LAUNCH_COUNT_KEY = "com.altero.pugpigbolt.review.launchcount";

	public static void trackLaunch()
	{
		int launches = UserDefaults.settings.getInt(LAUNCH_COUNT_KEY, 0);
		// The count starts at 0, so the first launch stores 1.
		UserDefaults.settings.edit().putInt(LAUNCH_COUNT_KEY, launches + 1).apply();
	}
}
