package com.altero.pugpigbolt.domain;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/** The app's usage session, which starts when the app process starts. */
public class Session
{
	/**
	 * Neither argument is kept; an instance holds no state.
	 */
	public Session(Context context, LocalBroadcastManager broadcastManager)
	{
	}
}
