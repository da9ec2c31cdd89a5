package com.altero.pugpigbolt.ui;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.altero.pugpigbolt.App;

/**
 * The app's base activity: it applies the bundle's locale and keeps App's foreground activity
 * (the resumed one, cleared on pause) and topmost activity (the last resumed, cleared when it is
 * destroyed) up to date.
 */
public class BaseActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		App.setLocaleForActivity(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		App.setForegroundActivity(this);
		App.setTopmostActivity(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Checked so a late pause does not clear an activity that has already resumed.
		if (App.foregroundActivity() == this)
		{
			App.setForegroundActivity(null);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Topmost survives pauses and is cleared only when this same activity is destroyed.
		if (App.topmostActivity() == this)
		{
			App.setTopmostActivity(null);
		}
	}
}
