/*
 * Tests two App helpers, one that prunes scroll positions kept in UserDefaults and one that builds
 * the following URL from the key-value store. Both use static state: UserDefaults.settings and
 * App.INSTANCE's kvStore and sourceBaseUrl. setUp saves these, and points settings at a
 * Robolectric shared-preferences file; tearDown puts the saved values back, so other tests keep
 * their configuration.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.util.PersistentKVStore;
import com.altero.pugpigbolt.viewmodel.ScrollPosition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;

// Runs on a plain Application: these App calls need only the state set up here.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScrollPositionAndFollowingUrlTest
{
	private SharedPreferences savedSettings;
	private PersistentKVStore savedKvStore;
	private String savedSourceBaseUrl;

	@Before
	public void setUp()
	{
		savedSettings = UserDefaults.settings;
		savedKvStore = App.INSTANCE.kvStore;
		savedSourceBaseUrl = App.INSTANCE.sourceBaseUrl;
		UserDefaults.settings = RuntimeEnvironment.getApplication().getSharedPreferences("BoltUserDefaults", 0);
	}

	@After
	public void tearDown()
	{
		UserDefaults.settings = savedSettings;
		App.INSTANCE.kvStore = savedKvStore;
		App.INSTANCE.sourceBaseUrl = savedSourceBaseUrl;
	}

	@Test
	public void expiredScrollPositionsAreRemoved()
	{
		String prefix = ScrollPosition.getUserDefaultsKeyPrefix();
		long now = System.currentTimeMillis();
		// Two days is 2 × 86,400,000 = 172,800,000 ms before now, which is past expiry. "{}" has
		// no timestamp at all. The last key lacks the scroll prefix.
		UserDefaults.settings.edit()
				.putString(prefix + "old", "{\"position\":120,\"timestamp\":" + (now - 2 * 86400000L) + "}")
				.putString(prefix + "empty", "{}")
				.putString(prefix + "recent", "{\"position\":40,\"timestamp\":" + now + "}")
				.putString("com.example.other", "{}")
				.commit();

		// Passes a snapshot of every key; only prefixed keys that are expired or have no timestamp
		// are removed.
		App.removeExpiredScrollPositions(new HashSet<>(UserDefaults.settings.getAll().keySet()));

		assertFalse(UserDefaults.settings.contains(prefix + "old"));
		assertFalse(UserDefaults.settings.contains(prefix + "empty"));
		assertTrue(UserDefaults.settings.contains(prefix + "recent"));
		assertTrue(UserDefaults.settings.contains("com.example.other"));
	}

	@Test
	public void followingUrlUsesStoredWebStoreValueOrEmptyPlaceholder() throws Exception
	{
		File store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "webstore-test.json");
		Files.write(store.toPath(), "{\"/my/tech\":\"eyJhIjoxfQ==\"}".getBytes(StandardCharsets.UTF_8));
		// The store file maps "/my/" + topic to a value that is placed into the URL unchanged.
		App.INSTANCE.kvStore = new PersistentKVStore(store);
		App.INSTANCE.sourceBaseUrl = "https://news.example";

		// The URL is sourceBaseUrl + "/search" + stored key + "/" + stored value +
		// "/-ALL_POSTS_THAT_MATCH.json"; "sport" has no entry, so the fixed placeholder value is
		// used in its place.
		assertEquals("https://news.example/search/my/tech/eyJhIjoxfQ==/-ALL_POSTS_THAT_MATCH.json",
				App.getFollowingUrl("tech"));
		assertEquals("https://news.example/search/my/sport/e30K/-ALL_POSTS_THAT_MATCH.json",
				App.getFollowingUrl("sport"));
	}
}
