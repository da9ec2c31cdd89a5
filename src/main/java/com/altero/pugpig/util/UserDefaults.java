package com.altero.pugpig.util;

import android.content.SharedPreferences;

// The app's preferences ("BoltUserDefaults"), set once by App.init.
public class UserDefaults
{
	/**
	 * It is null until assigned, and its callers use it without a null check.
	 */
	public static SharedPreferences settings;
}
