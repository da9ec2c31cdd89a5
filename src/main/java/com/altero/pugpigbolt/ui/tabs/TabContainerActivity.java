package com.altero.pugpigbolt.ui.tabs;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.navigation.NavigationExtKt;
import com.altero.pugpigbolt.ui.BaseActivity;

/**
 * The main tabbed activity: the configured tabs are its menu tabs, and every intent it receives
 * (at creation and while running) is routed as a deep link.
 */
public class TabContainerActivity extends BaseActivity
{
	private MultiStackNavController navController;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		navController = new MultiStackNavController(this, App.getConfig().tabs);

		// A re-created activity already shows where its intent led
		if (savedInstanceState == null)
		{
			handleDeepLink(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		handleDeepLink(intent);
	}

	public void handleDeepLink(Intent intent)
	{
		NavigationExtKt.handleBoltDeepLink(navController, intent);
	}

	public void navigate(@NonNull NavDirections directions)
	{
		navController.navigate(directions);
	}
}
