package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavDirections;

import com.altero.pugpigbolt.domain.BoltConfig;

/**
 * A navigation destination whose screen content is not in the first commit: it keeps the
 * arguments it was given (Fragment.getArguments) and shows them in a plain view.
 */
public abstract class DestinationFragment extends Fragment
{
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		TextView view = new TextView(inflater.getContext());
		Bundle args = getArguments();
		StringBuilder text = new StringBuilder(getClass().getSimpleName());
		if (args != null)
		{
			for (String key : args.keySet())
			{
				text.append('\n').append(key).append(": ").append(args.get(key));
			}
		}
		view.setText(text);
		return view;
	}

	/** The arguments every tab destination carries: the tab's id and its configured path. */
	static Bundle tabArguments(BoltConfig.Tab tab)
	{
		Bundle args = new Bundle();
		args.putString("tabId", tab.id);
		args.putString("path", tab.path);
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
