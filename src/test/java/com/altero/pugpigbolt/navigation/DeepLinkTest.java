/*
 * Drives App.handleDeepLink with links built on the app's source and local base URLs, then checks
 * where the activity's NavController lands and with which arguments. startTabs sets up a
 * TabContainerActivity and idles the main looper, so the nav host and its graph are ready. open
 * hands over one link, idles again so the navigation runs, and returns the new back-stack entry's
 * arguments. For links that must not navigate, the test checks that the back-stack entry is still
 * the same object.
 */
package com.altero.pugpigbolt.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

// Links handed to App.handleDeepLink while a TabContainerActivity is in the foreground.
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest
{
	private TabContainerActivity activity;
	private NavController nav;

	@Before
	public void startTabs()
	{
		activity = Robolectric.buildActivity(TabContainerActivity.class).setup().get();
		nav = NavHostFragment.findNavController(activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_container));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String link(String base, String path)
	{
		return base.replaceAll("/$", "") + path;
	}

	private Bundle open(String link)
	{
		App.handleDeepLink(activity, Uri.parse(link));
		shadowOf(Looper.getMainLooper()).idle();
		return nav.getCurrentBackStackEntry().getArguments();
	}

	private int destination()
	{
		return nav.getCurrentDestination().getId();
	}

	@Test
	public void tabFeedAndProxyLinksLandOnTheirDestinations()
	{
		// Uses the first timeline tab in the config; get throws if the config has none.
		BoltConfig.Tab tab = App.getConfig().tabs.stream()
			.filter(t -> t.type == BoltConfig.TabType.timeline).findFirst().get();
		// "/t/<tab id>/<path>" opens the timeline group with the path after the tab id, here
		// "latest".
		Bundle args = open(link(App.INSTANCE.sourceBaseUrl, "/t/" + tab.id + "/latest"));
		assertEquals(R.id.timeline_group_fragment, destination());
		assertEquals(tab.id, args.getString("tabId"));
		assertEquals("latest", args.getString("timelinePath"));

		// A following tab prefixes its timeline path with "my.", and a link with no path asks for none
		tab.type = BoltConfig.TabType.following;
		args = open(link(App.INSTANCE.sourceBaseUrl, "/following/" + tab.id + "/sport"));
		assertEquals("my.sport", args.getString("timelinePath"));
		args = open(link(App.INSTANCE.sourceBaseUrl, "/following/" + tab.id));
		assertNull(args.getString("timelinePath"));

		// The "id-" prefix of the path segment is stripped, leaving feedId "feed1".
		args = open(link(App.INSTANCE.sourceBaseUrl, "/d/id-feed1"));
		assertEquals(R.id.feed_timeline_fragment, destination());
		assertEquals("feed1", args.getString("feedId"));

		// A local proxy URL is rewritten to its source, then routed
		args = open(link(App.INSTANCE.localBaseUrl, "/d/id-feed2"));
		assertEquals(R.id.feed_timeline_fragment, destination());
		assertEquals("feed2", args.getString("feedId"));
	}

	@Test
	public void commandLinks()
	{
		Bundle args = open(link(App.INSTANCE.sourceBaseUrl, "/c/search?q=x"));
		assertEquals(R.id.web_content_fragment, destination());
		// The URL is passed as the assertion message so a failure shows what was built; the query
		// string is kept on bolt_search.html.
		assertTrue(args.getString("url"), args.getString("url").endsWith("/bolt_search.html?q=x"));

		NavBackStackEntry before = nav.getCurrentBackStackEntry();
		// An unknown command neither navigates nor starts an activity.
		open(link(App.INSTANCE.sourceBaseUrl, "/c/nope"));
		assertSame(before, nav.getCurrentBackStackEntry());
		assertNull(shadowOf(activity).getNextStartedActivity());

		open(link(App.INSTANCE.sourceBaseUrl, "/c/logs"));
		// The log screen opens only after a delay: it is absent right away and present once the
		// looper clock moves on 500 ms.
		assertNotEquals(R.id.log_fragment, destination());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(R.id.log_fragment, destination());
	}

	@Test
	public void outsideLinksStartViewIntents()
	{
		// A web link outside the app's bases and a mailto link both go to an ACTION_VIEW intent
		// carrying the exact link, with no navigation.
		for (String outside : new String[] {"https://elsewhere.example/", "mailto:someone@elsewhere.example"})
		{
			NavBackStackEntry before = nav.getCurrentBackStackEntry();
			open(outside);
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(outside, started.getDataString());
			assertSame(before, nav.getCurrentBackStackEntry());
		}
	}
}
