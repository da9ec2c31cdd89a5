package com.altero.pugpigbolt.ui.fragment;

import android.net.Uri;
import android.os.Bundle;

import androidx.navigation.NavDirections;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;

/** The settings tab; with a settingType argument, one of its sub-screens. */
public class SettingsFragment extends DestinationFragment
{
	/** The sub-screen for /t/{settings tab}/{settingType}, pushed above the top settings screen. */
	public static NavDirections navDirection(BoltConfig.Tab tab, String settingType, Uri uri)
	{
		Bundle args = tabArguments(tab);
		args.putString("settingType", settingType);
		args.putString("uri", uri.toString());
		return direction(R.id.action_global_settings, args);
	}

	public static NavDirections direction(BoltConfig.Tab tab, boolean switchTabs)
	{
		return direction(R.id.action_global_settings, tabArguments(tab));
	}
}
