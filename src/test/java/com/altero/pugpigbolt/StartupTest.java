package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupTest
{
	@Test
	public void appStartsFromTheManifestAndTheLauncherOpensTheTabs()
	{
		assertTrue(RuntimeEnvironment.getApplication() instanceof BoltApplication);
		assertTrue(App.isReady());
		// The stock bundle's config and theme
		assertEquals("localhost:8765", App.getConfig().liveDomain);
		assertFalse(App.getConfig().tabs.isEmpty());
		assertNotNull(App.getTheme());

		Uri link = Uri.parse("https://localhost:8765/c/search?q=x");
		LauncherActivity.futureDeepLink = link;
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(TabContainerActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(link, next.getData());
		assertNull(LauncherActivity.futureDeepLink);
		assertTrue(launcher.isFinishing());

		launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		assertNull(shadowOf(launcher).getNextStartedActivity().getData());
	}
}
