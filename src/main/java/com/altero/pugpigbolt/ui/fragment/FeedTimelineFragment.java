package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import com.altero.pugpigbolt.R;

/** One feed's (edition's) timeline, by feed id or by a dynamic root path. */
public class FeedTimelineFragment extends DestinationFragment
{
	public static NavDirections createBundleForFeedId(String feedId, @Nullable String tabGroup, @Nullable String filterGroup, boolean retainCarousel)
	{
		Bundle args = groupArguments(tabGroup, filterGroup);
		args.putString("feedId", feedId);
		args.putBoolean("retainCarousel", retainCarousel);
		return direction(R.id.action_global_feed_timeline, args);
	}

	public static NavDirections createDynamicBundle(String dynamicPath, @Nullable String tabGroup, @Nullable String filterGroup)
	{
		Bundle args = groupArguments(tabGroup, filterGroup);
		args.putString("dynamicPath", dynamicPath);
		return direction(R.id.action_global_feed_timeline, args);
	}

	private static Bundle groupArguments(@Nullable String tabGroup, @Nullable String filterGroup)
	{
		Bundle args = new Bundle();
		args.putString("tabGroup", tabGroup);
		args.putString("filterGroup", filterGroup);
		return args;
	}
}
