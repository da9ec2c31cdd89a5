package com.altero.pugpigbolt.android;

import android.content.Context;
import android.util.DisplayMetrics;

// Device metrics, read once at start-up.
public class Device
{
	private final DisplayMetrics displayMetrics;

	public Device(Context context)
	{
		displayMetrics = context.getResources().getDisplayMetrics();
	}
}
