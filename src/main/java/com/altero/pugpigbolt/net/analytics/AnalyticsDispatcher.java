package com.altero.pugpigbolt.net.analytics;

import android.content.Context;
import android.net.Uri;

import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.Story;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fans every track call out to all registered providers as one event each: sendEvent(type,
 * category, action, parameters), where type says what happened, category the area, action the
 * key of the event's main value, and parameters are keyed by schema URI (null values left out).
 * Also holds the push dispatcher, and hands the user info on to the providers.
 */
public class AnalyticsDispatcher
{
	/**
	 * The same prefix Analytics shortens, so providers can turn these keys into short names.
	 */
	private static final String SCHEMA = "http://schema.pugpig.com/";
	private static final String APP_VERSION = SCHEMA + "app/version";
	private static final String NOTIFICATION_STATUS = SCHEMA + "notification/status";
	private static final String NOTIFICATION_CAMPAIGN = SCHEMA + "notification/campaign";
	private static final String PRODUCT_ID = SCHEMA + "product/id";
	private static final String CURRENCY = SCHEMA + "purchase/currency";
	private static final String PRICE = SCHEMA + "purchase/price";
	private static final String TRANSACTION_ID = SCHEMA + "purchase/transaction_id";
	private static final String STORE = SCHEMA + "purchase/store";
	private static final String SOURCE = SCHEMA + "source/name";
	private static final String STORY_URL = SCHEMA + "story/url";
	private static final String LOGIN_ERROR_CODE = SCHEMA + "login/error_code";
	private static final String LINK_ORIGIN = SCHEMA + "subscription_link/origin";
	private static final String EDITION_ID = SCHEMA + "edition/id";
	private static final String PAGE_ID = SCHEMA + "page/id";
	private static final String VOUCHER_CODE = SCHEMA + "voucher/code";
	private static final String LINK_URL = SCHEMA + "link/url";
	private static final String LINK_TEXT = SCHEMA + "link/text";

	/** The provider that handles push, or null when none is configured. */
	public Push pushDispatcher;

	/**
	 * Insertion order is registration order, which openUri asks in; reusing a name replaces that
	 * provider in its original position.
	 */
	private final Map<String, AnalyticsProvider> providers = new LinkedHashMap<>();

	/**
	 * Every authorisation broadcast, including the "userinfo" one App sends once its auth providers
	 * are added, passes Auth's current user info to each provider. Nothing in the app keeps custom
	 * tag groups, so the tag map is always empty.
	 */
	public AnalyticsDispatcher()
	{
		// The map is read when the broadcast arrives, so providers added after construction still
		// receive user info.
		AppBroadcastReceiver.register(App.getContext(), Map.of(AppBroadcastReceiver.Action.AuthorisationUpdated, bundle -> {
			Map<String, String> userInfo = App.getAuth().userInfo();
			for (AnalyticsProvider provider : providers.values())
			{
				// An immutable empty map is shared by all providers.
				provider.setUserInfo(userInfo, Map.of());
			}
		}));
	}

	public void addProvider(String name, AnalyticsProvider provider)
	{
		providers.put(name, provider);
	}

	/**
	 * Asks each provider that handles deep links, in registration order; true once one took the
	 * URI.
	 */
	public boolean openUri(Context context, Uri uri)
	{
		for (AnalyticsProvider provider : providers.values())
		{
			// The first provider that takes the URI ends the search; later ones are not asked.
			if (provider instanceof DeeplinkHandler && ((DeeplinkHandler) provider).openUri(context, uri))
			{
				return true;
			}
		}
		return false;
	}

	public void trackAppFirstOpen()
	{
		// The app version is both the action key and its parameter.
		send("App First Open", "App", APP_VERSION, APP_VERSION, App.getVersionName());
	}

	public void trackAppUpdated()
	{
		send("App Updated", "App", APP_VERSION, APP_VERSION, App.getVersionName());
	}

	/** state is "authorised" or "denied". */
	public void trackNotificationStatusChange(String state)
	{
		send("Notification Status Changed", "Notifications", NOTIFICATION_STATUS, NOTIFICATION_STATUS, state);
	}

	public void trackNotificationOpen(String campaign)
	{
		send("Notification Opened", "Notifications", NOTIFICATION_CAMPAIGN, NOTIFICATION_CAMPAIGN, campaign);
	}

	public void trackLoginSelected(Story story, String sourceName)
	{
		// Without a story the story URL parameter is left out.
		send("Login Selected", "Login", SOURCE, SOURCE, sourceName, STORY_URL, story == null ? null : story.getAbsoluteUrl());
	}

	public void trackLogin()
	{
		// No action and no parameters: providers receive an empty map.
		send("Login Succeeded", "Login", null);
	}

	public void trackLoginDismissed()
	{
		send("Login Dismissed", "Login", null);
	}

	public void trackLoginFailed(AuthError error)
	{
		// The error code is sent as text; a null error leaves the parameter out.
		send("Login Failed", "Login", LOGIN_ERROR_CODE, LOGIN_ERROR_CODE, error == null ? null : String.valueOf(error.code()));
	}

	public void trackLogout()
	{
		send("Logout", "Login", null);
	}

	public void trackSinglePurchaseSelected(String productId, String sourceName)
	{
		send("Single Purchase Selected", "Purchase", PRODUCT_ID, PRODUCT_ID, productId, SOURCE, sourceName);
	}

	public void trackSinglePurchase(String productId, String currency, double price, String transactionId, String provider)
	{
		sendPurchase("Single Purchase", productId, currency, price, transactionId, provider);
	}

	public void trackSubscriptionChosen(String productId)
	{
		send("Subscription Chosen", "Purchase", PRODUCT_ID, PRODUCT_ID, productId);
	}

	public void trackSubscriptionPurchase(String productId, String currency, double price, String transactionId, String provider)
	{
		sendPurchase("Subscription Purchase", productId, currency, price, transactionId, provider);
	}

	/** origin is where the link was tapped, e.g. "modal". */
	public void trackSubscriptionLinkTapped(String origin)
	{
		send("Subscription Link Tapped", "Subscription Link", LINK_ORIGIN, LINK_ORIGIN, origin);
	}

	public void trackSubscriptionLinkDismissed()
	{
		send("Subscription Link Dismissed", "Subscription Link", null);
	}

	public void trackSubscriptionLinkDisplayed()
	{
		send("Subscription Link Displayed", "Subscription Link", null);
	}

	public void trackEditionDownload(String editionId)
	{
		send("Edition Download Started", "Edition", EDITION_ID, EDITION_ID, editionId);
	}

	public void trackEditionBackgroundDownload(String editionId)
	{
		send("Edition Background Download Started", "Edition", EDITION_ID, EDITION_ID, editionId);
	}

	public void trackEditionDownloaded(String editionId)
	{
		send("Edition Downloaded", "Edition", EDITION_ID, EDITION_ID, editionId);
	}

	public void trackEditionBackgroundDownloaded(String editionId)
	{
		send("Edition Background Downloaded", "Edition", EDITION_ID, EDITION_ID, editionId);
	}

	public void trackVoucherRedemptionSuccess(String code)
	{
		send("Voucher Redeemed", "Voucher", VOUCHER_CODE, VOUCHER_CODE, code);
	}

	public void trackVoucherRedemptionFail(String code)
	{
		send("Voucher Redemption Failed", "Voucher", VOUCHER_CODE, VOUCHER_CODE, code);
	}

	public void trackExternalLinkOpened(String url, String sourceName, Story story, String editionId, String pageId, String linkText)
	{
		// The link URL is the main value; every other null field is left out.
		send("External Link Opened", "Navigation", LINK_URL,
				LINK_URL, url,
				SOURCE, sourceName,
				STORY_URL, story == null ? null : story.getAbsoluteUrl(),
				EDITION_ID, editionId,
				PAGE_ID, pageId,
				LINK_TEXT, linkText);
	}

	private void sendPurchase(String type, String productId, String currency, double price, String transactionId, String store)
	{
		// The price is sent as text from a double: 4.99 gives "4.99", 5 gives "5.0".
		send(type, "Purchase", PRODUCT_ID,
				PRODUCT_ID, productId,
				CURRENCY, currency,
				PRICE, String.valueOf(price),
				TRANSACTION_ID, transactionId,
				STORE, store);
	}

	/**
	 * keysAndValues alternate key, value; pairs with a null value are left out.
	 */
	private void send(String type, String category, String action, String... keysAndValues)
	{
		// Every provider receives this same map instance.
		Map<String, String> parameters = new LinkedHashMap<>();
		// A trailing key without a value is ignored: ("a", "1", "b") gives {a=1}.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2)
		{
			if (keysAndValues[i + 1] != null)
			{
				parameters.put(keysAndValues[i], keysAndValues[i + 1]);
			}
		}

		App.getLog().d("Analytics event \"%s\" (%s) to %d providers", type, category, providers.size());
		for (AnalyticsProvider provider : providers.values())
		{
			provider.sendEvent(type, category, action, parameters);
		}
	}
}
