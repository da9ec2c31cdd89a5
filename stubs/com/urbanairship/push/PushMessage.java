// Stand-in for the Airship SDK (not served), only what AnalyticsUrbanAirship calls; state in memory.
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage
{
	private final Bundle extras;

	public PushMessage(Bundle extras)
	{
		this.extras = extras;
	}

	public String getExtra(String key) { return extras.getString(key); }
}
