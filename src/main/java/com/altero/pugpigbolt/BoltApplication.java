package com.altero.pugpigbolt;

import android.app.Application;

import androidx.work.Configuration;

/**
 * The app's Application: it starts App, whose FileProvider authority is the share key. It also
 * configures WorkManager on demand, since no manifest merger adds WorkManager's initializer.
 */
public class BoltApplication extends Application implements Configuration.Provider
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The share key must equal the manifest FileProvider's authority. Otherwise Share gets no
		// content Uri and returns null.
		App.INSTANCE.init(this, "com.altero.pugpigbolt.share");
	}

	@Override
	public Configuration getWorkManagerConfiguration()
	{
		// These are WorkManager's default settings, used when it is first initialised on demand.
		return new Configuration.Builder().build();
	}
}
