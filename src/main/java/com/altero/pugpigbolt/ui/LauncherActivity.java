package com.altero.pugpigbolt.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

import java.util.Collections;

/**
 * The launcher: once the app is ready it opens TabContainerActivity, with the pending deep link
 * (set while no activity could take it) as the intent's data, and finishes.
 */
public class LauncherActivity extends BaseActivity
{
	/**
	 * Static, so a link set before launch is seen here; it is used once and cleared.
	 */
	public static Uri futureDeepLink;

	private AppBroadcastReceiver readyReceiver;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Registered before the check so a ready broadcast between the two is not missed
		readyReceiver = AppBroadcastReceiver.register(this,
			Collections.singletonMap(AppBroadcastReceiver.Action.AppIsReady, extras -> openTabs()));
		if (App.isReady())
		{
			openTabs();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Unregistered first so a ready broadcast during teardown cannot open the tabs.
		unregisterReadyReceiver();
		super.onDestroy();
	}

	private void openTabs()
	{
		// Null once tabs opened or the activity is destroyed, so the broadcast and the isReady
		// check cannot both open them.
		if (readyReceiver == null)
		{
			return;
		}
		unregisterReadyReceiver();

		Intent intent = new Intent(this, TabContainerActivity.class);
		if (futureDeepLink != null)
		{
			intent.setData(futureDeepLink);
			// Cleared so a later launch does not reopen the same link.
			futureDeepLink = null;
		}
		startActivity(intent);
		// Finished so Back from the tabs does not return to the launcher.
		finish();
	}

	private void unregisterReadyReceiver()
	{
		if (readyReceiver != null)
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(readyReceiver);
			readyReceiver = null;
		}
	}
}
