package com.altero.pugpig.util;

import java.util.UUID;

/**
 * A per-install device identifier: a random UUID made on first use and kept in UserDefaults.
 */
public class DeviceIdentity
{
	private static final String KEY = "com.altero.pugpig.deviceidentity";

	/**
	 * It is synchronized so that two first calls cannot each store a different UUID. apply()
	 * updates the in-memory value at once.
	 */
	public static synchronized String deviceIdentity()
	{
		String identity = UserDefaults.settings.getString(KEY, null);
		if (identity == null)
		{
			identity = UUID.randomUUID().toString();
			UserDefaults.settings.edit().putString(KEY, identity).apply();
		}
		return identity;
	}
}
