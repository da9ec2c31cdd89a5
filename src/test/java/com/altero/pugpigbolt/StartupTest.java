/*
 * Starts the real BoltApplication from the manifest and checks the stock bundle's config and
 * theme. It then serves a one-feed catalog on the timeLinesURL port until the catalog feed finds
 * e1. Finally it checks that LauncherActivity hands a pending deep link to TabContainerActivity
 * and finishes. The catalog load must finish before the launcher step.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

// The app starts from the manifest with the stock bundle, loads its feed and opens the tabs.
@RunWith(RobolectricTestRunner.class)
public class StartupTest
{
	@Test
	public void appStartsFromTheManifestLoadsTheFeedAndTheLauncherOpensTheTabs() throws Exception
	{
		assertTrue(RuntimeEnvironment.getApplication() instanceof BoltApplication);
		assertTrue(App.isReady());
		// The stock bundle's config and theme
		assertEquals("localhost:8443", App.getConfig().liveDomain);
		assertFalse(App.getConfig().tabs.isEmpty());
		assertNotNull(App.getTheme());

		// The catalog feed at the config's timeLinesURL (the start-up request may take the first answer)
		try (MockWebServer server = new MockWebServer())
		{
			// Enqueued twice so that an update still gets a body after the start-up request has
			// used the first one.
			String feed = "{\"feeds\":[{\"id\":\"e1\",\"url\":\"editions/e1.json\"}]}";
			server.enqueue(new MockResponse().setBody(feed));
			server.enqueue(new MockResponse().setBody(feed));
			server.start(App.getConfig().timeLinesURL.getPort());
			App.getCatalogFeed().update();
			// Up to 500 rounds of idling the looper and sleeping 10 ms while the feed loads off
			// the main thread.
			for (int i = 0; i < 500 && App.getCatalogFeed().getFeedByFeedIdSynchronously("e1") == null; i++)
			{
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertNotNull(App.getCatalogFeed().getFeedByFeedIdSynchronously("e1"));
		}

		Uri link = Uri.parse("https://localhost:8443/c/search?q=x");
		// A static handoff that the launcher reads while it starts.
		LauncherActivity.futureDeepLink = link;
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(TabContainerActivity.class.getName(), next.getComponent().getClassName());
		// The pending link becomes the started intent's data and the static is cleared, so a later
		// launch does not reopen it.
		assertEquals(link, next.getData());
		assertNull(LauncherActivity.futureDeepLink);
		assertTrue(launcher.isFinishing());
	}
}
