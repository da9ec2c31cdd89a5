package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;

/** A timeline or following tab's timeline group. */
public class TimelineGroupFragment extends DestinationFragment
{
	/** The same direction serves a tab switch (its arguments) and a push onto the current stack. */
	public static NavDirections direction(BoltConfig.Tab tab, @Nullable String timelinePath, @Nullable String fragment,
		@Nullable String tabGroup, @Nullable String filterGroup, boolean switchTabs)
	{
		Bundle args = tabArguments(tab);
		args.putString("timelinePath", timelinePath);
		args.putString("fragment", fragment);
		args.putString("tabGroup", tabGroup);
		args.putString("filterGroup", filterGroup);
		return direction(R.id.action_global_timeline_group, args);
	}
}
