/*
 * Checks that Auth turns the products and purchases held by StandInPlayBilling into store
 * authorisation, subscriber status, active subscription ids, an exported receipts file and pricing
 * strings. Auth is the app-wide instance, so setUp logs out and clears vouchers, and both setUp
 * and tearDown reset billing and re-read the store; without this, one test's purchases would leak
 * into the next. Each test changes billing first and then calls readStore before asserting,
 * because Auth's view of the store changes only after that re-read and after the main looper has
 * run.
 */
package com.altero.pugpig.net.auth;

import static com.android.billingclient.api.ProductDetails.RecurrenceMode.FINITE_RECURRING;
import static com.android.billingclient.api.ProductDetails.RecurrenceMode.INFINITE_RECURRING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.util.ICallableWith;
import com.altero.stubs.StandInPlayBilling;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

// Google Play is the shipped store; its billing service is StandInPlayBilling, empty and unpaid
// until a test adds products and purchases. Each test empties it again and re-reads the store.
@RunWith(RobolectricTestRunner.class)
public class StoreTest
{
	/**
	 * Shared with the rest of the app through App.getAuth(), so any state left here carries over
	 * between tests.
	 */
	private Auth auth;
	private String subscription;

	@Before
	public void setUp()
	{
		auth = App.getAuth();
		auth.logout();
		auth.clearVouchers();
		// The first configured Google subscription id; List.get(0) throws if the config lists
		// none.
		subscription = App.getConfig().googleSubscriptionIds.get(0);
		StandInPlayBilling.reset();
		readStore();
	}

	@After
	public void tearDown()
	{
		StandInPlayBilling.reset();
		readStore();
	}

	private void readStore()
	{
		// Asks Auth to re-read subscriptions from billing; the main looper is then idled so that
		// work posted to it finishes before the caller asserts.
		auth.updateSubscriptions(null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void subscriptionPurchaseAuthorisesByTheStoreAndExportsItsReceipt() throws Exception
	{
		assertTrue(auth.isGoogleStoreAvailable());
		assertFalse(auth.isAuthorisedByStore());
		assertEquals(Auth.VagueAuthState.None, auth.subscriberStatus());

		// A single monthly base plan with no special offer, one infinitely recurring $4.99 phase,
		// then a purchase of it.
		StandInPlayBilling.addSubscription(subscription, "monthly", null,
			StandInPlayBilling.phase("P1M", "$4.99", 4_990_000, INFINITE_RECURRING, 0));
		StandInPlayBilling.addPurchase(subscription);
		readStore();

		assertTrue(auth.isAuthorisedByStore());
		assertEquals(Auth.VagueAuthState.GooglePlaySubscriber, auth.subscriberStatus());
		// Active ids take the form productId:basePlanId, so a purchase on base plan "monthly"
		// appears as subscription + ":monthly".
		assertEquals(List.of(subscription + ":monthly"), auth.getActiveSubscriptionIds());

		// The export is a content URI under the share authority, while the receipts file holds a
		// JSON array with one object per purchase, keyed by productId.
		Uri export = auth.getReceiptsExportUri();
		assertEquals("content", export.getScheme());
		assertEquals("com.altero.pugpigbolt.share", export.getAuthority());
		JSONArray receipts = new JSONArray(new String(Files.readAllBytes(auth.getReceiptsFile().toPath()), StandardCharsets.UTF_8));
		assertEquals(1, receipts.length());
		assertEquals(subscription, receipts.getJSONObject(0).getString("productId"));
	}

	@Test
	public void pricingStringsFollowTheOfferPhases() throws Exception
	{
		JSONObject monthly = StandInPlayBilling.phase("P1M", "$4.99", 4_990_000, INFINITE_RECURRING, 0);
		// Play lists a base plan's own offer besides its special offers; the special one is sold
		StandInPlayBilling.addSubscription(subscription, "trial", null, monthly);
		// The sold "intro" offer has a 1-week phase costing "Free" that recurs once, followed by
		// the monthly phase, which yields "Free for 1 week, then $4.99 every month".
		StandInPlayBilling.addSubscription(subscription, "trial", "intro", StandInPlayBilling.phase("P1W", "Free", 0, FINITE_RECURRING, 1), monthly);
		// One cycle of a P3M $9.99 phase is worded as a lump sum for the whole period: "$9.99 for
		// 3 months".
		StandInPlayBilling.addSubscription(subscription, "upfront", "intro", StandInPlayBilling.phase("P3M", "$9.99", 9_990_000, FINITE_RECURRING, 1), monthly);
		// Three cycles of a P1M $1.99 phase are worded per period with a count: "$1.99 every month
		// for 3 months".
		StandInPlayBilling.addSubscription(subscription, "payg", "intro", StandInPlayBilling.phase("P1M", "$1.99", 1_990_000, FINITE_RECURRING, 3), monthly);
		// With no intro offer, only the recurring phase is described.
		StandInPlayBilling.addSubscription(subscription, "plain", null, monthly);
		readStore();

		// Keys have the form type/basePlanId; the type picks the wording and the base plan picks
		// the offer.
		ICallableWith<String, String> pricing = auth.productPricingSubstitutions();
		assertEquals("Free for 1 week, then $4.99 every month", pricing.call("subscribe/trial"));
		assertEquals("$9.99 for 3 months, then $4.99 every month", pricing.call("paywall/upfront"));
		assertEquals("$1.99 every month for 3 months, then $4.99 every month", pricing.call("storefront/payg"));
		assertEquals("$4.99 every month", pricing.call("subscribe/plain"));
		// "thereafter" needs an introductory phase; an unknown type has no pricing strings
		assertEquals("Subscribe", pricing.call("thereafter/plain"));
		assertEquals("banner_subscribe", pricing.call("banner/plain"));
	}

	@Test
	public void singleIssuePurchaseAuthorisesItsFeedAndBuyLinkStartsThePurchase() throws Exception
	{
		// Serves the catalog that maps two edition feeds to Play product ids, so that Auth can tie
		// a single-issue purchase to a feed.
		MockWebServer catalog = new MockWebServer();
		catalog.setDispatcher(new Dispatcher()
		{
			@Override
			public MockResponse dispatch(RecordedRequest request)
			{
				// The JSON is written with single quotes for readability and then turned into
				// valid JSON by the replace.
				return new MockResponse().setBody(("{'feeds': [" +
					"{'id': 'issue1', 'groups': ['editions'], 'storeIdentifiers': {'googleplay': 'store.issue1'}}," +
					"{'id': 'issue2', 'groups': ['editions'], 'storeIdentifiers': {'googleplay': 'store.issue2'}}]}").replace('\'', '"'));
			}
		});
		// Bound to the port of the config's timeLinesURL so that the app's own catalog feed
		// fetches from this server.
		catalog.start(App.getConfig().timeLinesURL.getPort());
		try
		{
			StandInPlayBilling.addProduct("store.issue1", "$2.99", 2_990_000);
			StandInPlayBilling.addProduct("store.issue2", "$2.99", 2_990_000);
			App.getCatalogFeed().update();
			// Polls up to 500 times, idling the looper and sleeping 10 ms each time, until the
			// asynchronous catalog load has produced issue2.
			for (int i = 0; i < 500 && App.getCatalogFeed().getFeedByFeedIdSynchronously("issue2") == null; i++)
			{
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertTrue(App.getCatalogFeed().getFeedByFeedIdSynchronously("issue2") != null);

			StandInPlayBilling.addPurchase("store.issue1");
			readStore();
			assertTrue(auth.isAuthorisedForFeed("issue1"));
			assertFalse(auth.isAuthorisedForFeed("issue2"));
			// A single-issue purchase authorises only its own feed and is not treated as a store
			// subscription.
			assertFalse(auth.isAuthorisedByStore());
			assertEquals(Auth.VagueAuthState.None, auth.subscriberStatus());

			TabContainerActivity activity = Robolectric.buildActivity(TabContainerActivity.class).setup().get();
			// Gives the app a foreground activity before it handles the buy link.
			App.setForegroundActivity(activity);
			// The buy link names the feed id; the app maps issue2 through the catalog to
			// store.issue2 and starts a billing flow for that product.
			App.handleDeepLink(activity, Uri.parse(App.INSTANCE.sourceBaseUrl + "/c/buy/issue2"));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(List.of("store.issue2"), StandInPlayBilling.launchedProductIds());
		}
		finally
		{
			// Shut down in finally so the fixed port is released even when an assertion fails.
			catalog.shutdown();
		}
	}
}
