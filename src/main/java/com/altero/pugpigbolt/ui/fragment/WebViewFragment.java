package com.altero.pugpigbolt.ui.fragment;

import android.net.Uri;
import android.os.Bundle;

import androidx.navigation.NavDirections;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;

/** A managed or unmanaged web-view tab: it shows the tab's configured URL, else the link. */
public class WebViewFragment extends DestinationFragment
{
	public static NavDirections direction(BoltConfig.Tab tab, Uri uri, boolean switchTabs)
	{
		Bundle args = tabArguments(tab);
		args.putString("url", tab.url != null ? tab.url : uri.toString());
		return direction(R.id.action_global_web_view, args);
	}
}
