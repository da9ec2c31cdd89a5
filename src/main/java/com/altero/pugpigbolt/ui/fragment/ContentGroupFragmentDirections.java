package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import com.altero.pugpigbolt.R;

/**
 * Written by hand in the shape Safe Args generates for the ContentGroupFragment destination of
 * res/navigation/nav_graph.xml (its global action to itself).
 */
public class ContentGroupFragmentDirections
{
	private ContentGroupFragmentDirections()
	{
	}

	@NonNull
	public static ActionGlobalContentGroup actionGlobalContentGroup()
	{
		return new ActionGlobalContentGroup();
	}

	public static class ActionGlobalContentGroup implements NavDirections
	{
		private final Bundle arguments = new Bundle();

		private ActionGlobalContentGroup()
		{
		}

		@NonNull
		public ActionGlobalContentGroup setUrl(@Nullable String url)
		{
			arguments.putString("url", url);
			return this;
		}

		@NonNull
		public ActionGlobalContentGroup setSourceScreen(@Nullable String sourceScreen)
		{
			arguments.putString("sourceScreen", sourceScreen);
			return this;
		}

		@Override
		public int getActionId()
		{
			return R.id.action_global_content_group;
		}

		@NonNull
		@Override
		public Bundle getArguments()
		{
			return new Bundle(arguments);
		}
	}
}
