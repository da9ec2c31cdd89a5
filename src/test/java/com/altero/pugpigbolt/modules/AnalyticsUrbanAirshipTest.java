package com.altero.pugpigbolt.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.net.consent.ConsentProvider;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.urbanairship.UAirship;
import com.urbanairship.analytics.CustomEvent;
import com.urbanairship.contacts.Contact;
import com.urbanairship.preferencecenter.PreferenceCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Job 8 against the stock bundle, whose config has an Airship entry and names
 * AnalyticsUrbanAirship as push provider; App has started it through the Application.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsUrbanAirshipTest
{
	private static final String SCHEMA = "http://schema.pugpig.com/";

	@Test
	public void configuredAirshipTakesOffAsPushDispatcherAndGetsTrackedEvents()
	{
		assertEquals("AnalyticsUrbanAirship", App.getConfig().pushProvider);
		Push push = App.getAnalytics().pushDispatcher;
		assertTrue(push instanceof AnalyticsUrbanAirship);
		assertEquals(UAirship.shared().getChannel().getId(), push.getPushIdentifier());

		// The OS allows notifications, so take-off asked for them and the first request is spent
		assertTrue(UAirship.shared().getPushManager().getPushNotificationStatus().isUserNotificationsEnabled());
		assertFalse(App.getSharedPreferences().getBoolean("first_notification_permission_request", true));

		int before = UAirship.shared().getAnalytics().getEvents().size();
		App.getAnalytics().trackLoginFailed(new AuthError(-2));
		List<CustomEvent> events = UAirship.shared().getAnalytics().getEvents();
		assertEquals(before + 1, events.size());
		CustomEvent event = events.get(before);
		assertEquals("Login Failed", event.getEventName());
		Map<String, String> expected = new HashMap<>();
		expected.put("category", "Login");
		expected.put("param", "-2");
		expected.put("login_error_code", "-2");
		assertEquals(expected, event.getProperties());
	}

	@Test
	public void setUserInfoIdentifiesUserSetsAttributesAndReplacesTagGroups()
	{
		AnalyticsUrbanAirship airship = (AnalyticsUrbanAirship) App.getAnalytics().pushDispatcher;
		Contact contact = UAirship.shared().getContact();
		Map<String, String> info = new HashMap<>();
		info.put(SCHEMA + "user/id", "reader-1");
		info.put(SCHEMA + "attribute/plan", "gold");

		airship.setUserInfo(info, Map.of(SCHEMA + "attribute/topics", List.of("news", "sport", "news")));
		assertEquals("reader-1", contact.getNamedUserId());
		assertEquals(Map.of("plan", "gold"), contact.getAttributes());
		assertEquals(Set.of("news", "sport"), UAirship.shared().getChannel().getTagGroups().get("topics"));

		airship.setUserInfo(info, Map.of(SCHEMA + "attribute/regions", List.of("eu")));
		Map<String, Set<String>> groups = UAirship.shared().getChannel().getTagGroups();
		assertNull(groups.get("topics"));
		assertEquals(Set.of("eu"), groups.get("regions"));

		// No user id: the contact is reset and the old groups cleared
		airship.setUserInfo(Map.of(), Map.of());
		assertNull(contact.getNamedUserId());
		assertTrue(contact.getAttributes().isEmpty());
		assertNull(UAirship.shared().getChannel().getTagGroups().get("regions"));
	}

	@Test
	public void airshipDeepLinkWaitsForLauncherOrOpensThroughApp()
	{
		Uri link = Uri.parse("https://example.com/c/signin");
		UAirship.DeepLinkListener listener = UAirship.shared().getDeepLinkListener();

		App.setTopmostActivity(null);
		LauncherActivity.futureDeepLink = null;
		assertTrue(listener.onDeepLink(link.toString()));
		assertEquals(link, LauncherActivity.futureDeepLink);
		LauncherActivity.futureDeepLink = null;

		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		App.setTopmostActivity(activity);
		App.setForegroundActivity(null);
		try
		{
			assertTrue(listener.onDeepLink(link.toString()));
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(TabContainerActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(link, started.getData());
			App.DeepLinkSource source = started.getParcelableExtra("com.altero.pugpigbolt.navigation.EXTRA_DEEP_LINK_SOURCE");
			assertEquals("AirshipMessage", source.name);
			assertNull(LauncherActivity.futureDeepLink);
		}
		finally
		{
			App.setTopmostActivity(null);
		}
	}

	@Test
	public void dispatcherHandsAirshipUrisToAirshipOnly()
	{
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(App.getAnalytics().openUri(context, Uri.parse("airship://preferencecenter/x")));
		assertEquals("x", PreferenceCenter.shared().getOpenedId());
		assertFalse(App.getAnalytics().openUri(context, Uri.parse("https://example.com/c/signin")));
	}

	/**
	 * Start-up ran with the stock config, which names no consent provider; this runs App's own
	 * consent path with one named, as start-up does for a consent platform entry.
	 */
	@Test
	public void consentProviderNamedInConfigIsBuiltFromItsEntryOnce() throws Exception
	{
		BoltConfig config = App.getConfig();
		BoltConfig.ThirdPartyAnalyticsConfig entry = config.thirdPartyConfig.urbanAirship;
		String savedName = config.consentProvider;
		Method add = App.class.getDeclaredMethod("addConsentProvider", BoltConfig.ThirdPartyAnalyticsConfig.class);
		add.setAccessible(true);
		try
		{
			config.consentProvider = "TestConsentProvider";
			App.INSTANCE.consentProvider = null;
			add.invoke(App.INSTANCE, entry);
			ConsentProvider built = App.INSTANCE.consentProvider;
			assertTrue(built instanceof TestConsentProvider);
			assertSame(entry, ((TestConsentProvider) built).entry());
			assertEquals(ConsentProvider.Status.required, built.getConsentStatus());

			// A second consent entry is ignored
			add.invoke(App.INSTANCE, entry);
			assertSame(built, App.INSTANCE.consentProvider);
		}
		finally
		{
			config.consentProvider = savedName;
			App.INSTANCE.consentProvider = null;
		}
	}
}
