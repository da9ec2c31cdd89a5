package com.altero.pugpigbolt.android;

import android.content.Context;

// Device metrics; none is read in this program.
public class Device
{
	/**
	 * The context is neither kept nor read.
	 */
	public Device(Context context)
	{
	}
}
