package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;

/** The storefront tab. */
public class StorefrontGroupFragment extends DestinationFragment
{
	public static NavDirections direction(BoltConfig.Tab tab, @Nullable String subTab, boolean switchTabs)
	{
		Bundle args = tabArguments(tab);
		args.putString("subTab", subTab);
		return direction(R.id.action_global_storefront_group, args);
	}
}
