package com.altero.pugpigbolt.ui.util;

import android.content.res.Resources;

// Screen-density helpers.
public class Display
{
	public static int dpToPixels(int dp)
	{
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}
}
