/*
 * Checks the Airship module as App set it up from the bundled config. The module acts as push
 * dispatcher and receives tracked events. User info turns into a named user, attributes and tag
 * groups. Deep links either wait for the launcher or open through App, and airship URIs go to
 * Airship. A separate test covers the consent-provider step. All tests share the App and UAirship
 * singletons, so the state they change (the topmost activity, LauncherActivity.futureDeepLink,
 * config.consentProvider) is reset in finally blocks.
 */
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
import android.os.Looper;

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

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Analytics and push against the stock bundle, whose config has an Airship entry and names
 * AnalyticsUrbanAirship as push provider; App has started it through the Application.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsUrbanAirshipTest
{
	/**
	 * Prefix of user-info keys: "user/id" becomes the named user, and "attribute/<name>" carries
	 * either a list (one tag group per name) or a single value (an attribute).
	 */
	private static final String SCHEMA = "http://schema.pugpig.com/";

	@Test
	public void configuredAirshipTakesOffAsPushDispatcherAndGetsTrackedEvents()
	{
		assertEquals("AnalyticsUrbanAirship", App.getConfig().pushProvider);
		Push push = App.getAnalytics().pushDispatcher;
		assertTrue(push instanceof AnalyticsUrbanAirship);
		// The dispatcher's push identifier is Airship's channel id.
		assertEquals(UAirship.shared().getChannel().getId(), push.getPushIdentifier());

		// The OS allows notifications, so take-off asked for them and the first request is spent
		assertTrue(UAirship.shared().getPushManager().getPushNotificationStatus().isUserNotificationsEnabled());
		// The preference defaults to true, so reading false shows that take-off used up the first
		// request.
		assertFalse(App.getSharedPreferences().getBoolean("first_notification_permission_request", true));

		// Counting events beforehand means events recorded during start-up don't shift the index
		// of the new one.
		int before = UAirship.shared().getAnalytics().getEvents().size();
		App.getAnalytics().trackLoginFailed(new AuthError(-2));
		List<CustomEvent> events = UAirship.shared().getAnalytics().getEvents();
		assertEquals(before + 1, events.size());
		CustomEvent event = events.get(before);
		assertEquals("Login Failed", event.getEventName());
		// The AuthError code -2 appears as a string under both "param" and "login_error_code".
		assertEquals(Map.of("category", "Login", "param", "-2", "login_error_code", "-2"), event.getProperties());
	}

	@Test
	public void signInReachesAirshipAsNamedUserAndTagGroupsAreReplaced() throws Exception
	{
		AnalyticsUrbanAirship airship = (AnalyticsUrbanAirship) App.getAnalytics().pushDispatcher;
		Contact contact = UAirship.shared().getContact();
		// Tag groups are sets, so the duplicate "news" leaves two tags.
		airship.setUserInfo(Map.of(), Map.of(SCHEMA + "attribute/topics", List.of("news", "sport", "news")));
		assertEquals(Set.of("news", "sport"), UAirship.shared().getChannel().getTagGroups().get("topics"));
		airship.setUserInfo(Map.of(), Map.of(SCHEMA + "attribute/regions", List.of("eu")));
		// The second call replaces all tag groups; "topics" is gone.
		assertEquals(Map.of("regions", Set.of("eu")), UAirship.shared().getChannel().getTagGroups());

		// The auth server's user info reaches Airship through the sign-in; the app has no tag groups
		MockWebServer server = new MockWebServer();
		// Single quotes become double quotes, so the JSON can be written inside a Java string. The
		// first queued response is the sign-in token, the second the subscription check carrying
		// userinfo.
		server.enqueue(new MockResponse().setBody("{'token':'T1'}".replace('\'', '"')));
		server.enqueue(new MockResponse().setBody(("{'status':'active','userinfo':{'" + SCHEMA + "user/id':'reader-1','" +
			SCHEMA + "attribute/plan':'gold'}}").replace('\'', '"')));
		// Listens on the first configured auth provider's port, so App's auth requests reach this
		// server and get the queued answers in order.
		server.start(App.getConfig().authProviders.get(0).url.getPort());
		try
		{
			App.getAuth().login(new HashMap<>(Map.of("email", "a@b.c")));
			// Login finishes asynchronously; waits up to 500 × 10 ms for the named user to appear.
			for (int i = 0; i < 500 && !"reader-1".equals(contact.getNamedUserId()); i++)
			{
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertEquals("reader-1", contact.getNamedUserId());
			assertEquals("gold", contact.getAttributes().get("plan"));
			// "plan" is a single value, so it becomes an attribute, and the regions group set
			// above no longer exists.
			assertTrue(UAirship.shared().getChannel().getTagGroups().isEmpty());
		}
		finally
		{
			server.shutdown();
		}

		App.getAuth().logout();
		shadowOf(Looper.getMainLooper()).idle();
		// Logging out clears the named user.
		assertNull(contact.getNamedUserId());
	}

	@Test
	public void airshipDeepLinkWaitsForLauncherOrOpensThroughApp()
	{
		Uri link = Uri.parse("https://example.com/c/signin");
		UAirship.DeepLinkListener listener = UAirship.shared().getDeepLinkListener();

		// With no topmost activity, the listener stores the link for LauncherActivity to pick up
		// later and still reports it handled.
		App.setTopmostActivity(null);
		LauncherActivity.futureDeepLink = null;
		assertTrue(listener.onDeepLink(link.toString()));
		assertEquals(link, LauncherActivity.futureDeepLink);
		LauncherActivity.futureDeepLink = null;

		// With a topmost activity but no foreground one, the link starts TabContainerActivity from
		// that activity, tagged with the AirshipMessage source, and nothing is stored for the
		// launcher.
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
		// An airship: URI is opened by Airship, here the preference center with id "x". openUri
		// returns false for an ordinary web link, leaving it to other handlers.
		assertTrue(App.getAnalytics().openUri(context, Uri.parse("airship://preferencecenter/x")));
		assertEquals("x", PreferenceCenter.shared().getOpenedId());
		assertFalse(App.getAnalytics().openUri(context, Uri.parse("https://example.com/c/signin")));
	}

	/**
	 * Start-up ran once, with the stock config naming no consent provider; this runs App's own
	 * consent step with one named, as start-up does for a consent platform entry.
	 */
	@Test
	public void consentProviderNamedInConfigIsBuiltFromItsEntryOnce() throws Exception
	{
		BoltConfig config = App.getConfig();
		BoltConfig.ThirdPartyAnalyticsConfig entry = config.thirdPartyConfig.urbanAirship;
		String savedName = config.consentProvider;
		// addConsentProvider is private, so it is called by reflection.
		Method add = App.class.getDeclaredMethod("addConsentProvider", BoltConfig.ThirdPartyAnalyticsConfig.class);
		add.setAccessible(true);
		try
		{
			// Names the test class in this package as provider and clears any instance already
			// built, so the step builds one from the entry.
			config.consentProvider = "TestConsentProvider";
			App.INSTANCE.consentProvider = null;
			add.invoke(App.INSTANCE, entry);
			ConsentProvider built = App.INSTANCE.consentProvider;
			assertTrue(built instanceof TestConsentProvider);
			assertSame(entry, ((TestConsentProvider) built).entry());

			// A second consent entry is ignored
			add.invoke(App.INSTANCE, entry);
			// Once a provider exists, a further call keeps the first instance.
			assertSame(built, App.INSTANCE.consentProvider);
		}
		finally
		{
			config.consentProvider = savedName;
			App.INSTANCE.consentProvider = null;
		}
	}
}
