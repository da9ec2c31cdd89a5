package com.altero.pugpigbolt.ui.fragment;

import androidx.navigation.NavDirections;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;

/** The saved stories tab. */
public class SavedTimelineFragment extends DestinationFragment
{
	public static NavDirections direction(BoltConfig.Tab tab, boolean switchTabs)
	{
		return direction(R.id.action_global_saved_timeline, tabArguments(tab));
	}
}
