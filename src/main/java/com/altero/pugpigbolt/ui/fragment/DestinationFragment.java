package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavDirections;

import com.altero.pugpigbolt.domain.BoltConfig;

/**
 * A navigation destination that holds the arguments it was given (Fragment.getArguments) and
 * shows nothing, its screen not being part of this program.
 */
public abstract class DestinationFragment extends Fragment
{
	/** The argument every tab destination carries: the tab's id. */
	static Bundle tabArguments(BoltConfig.Tab tab)
	{
		Bundle args = new Bundle();
		args.putString("tabId", tab.id);
		return args;
	}

	/** NavDirections for a global action of the nav graph with the given arguments. */
	static NavDirections direction(int actionId, Bundle arguments)
	{
		return new NavDirections()
		{
			@Override
			public int getActionId()
			{
				return actionId;
			}

			@NonNull
			@Override
			public Bundle getArguments()
			{
				return arguments;
			}
		};
	}
}
