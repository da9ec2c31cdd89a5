/*
 * Reads config.json from the bundle once, in the constructor, into public fields the rest of the
 * app reads directly; the query methods then answer only from those fields. The static helpers
 * string, object, array, strings and url turn a missing or JSON-null key into null or an empty
 * value, so the constructor and the nested types never test for presence themselves. Each nested
 * type parses its own JSON object with the same helpers. The constructor fills every list before
 * deriving hasGoogleConfig and hasAmazonConfig from them.
 */
package com.altero.pugpigbolt.domain;

import android.net.Uri;

import com.altero.pugpig.net.auth.LoginProvider;
import com.altero.pugpig.net.auth.WebLoginProvider;
import com.altero.pugpig.util.URLUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app configuration, parsed from the bundle's config.json. Every JSON key is the name of the
 * field it fills; absent keys give null, false, 0 or an empty list or map.
 */
public class BoltConfig
{
	/**
	 * optString gives "" rather than null when the key is absent, so shouldOpenInternally can call
	 * equals on it without a null check.
	 */
	public String liveDomain;
	public URL timeLinesURL;
	public int internalServerPort;
	public List<String> customModules;
	public Paywall paywall;
	public String consentProvider;
	public ThirdPartyIntegrationProvidersConfig thirdPartyConfig;
	public ThirdPartyIntegrationProvidersConfig thirdPartyAggregateConfig;
	/** The module names (ThirdPartyIntegrationProvidersConfig.Key) this app may build. */
	public List<String> providers;
	public String pushProvider;
	/**
	 * A LinkedHashMap keeps the sets in the order sets.keys() yields them.
	 */
	public Map<String, TimelineSet> timelineSets = new LinkedHashMap<>();
	public List<AuthConfig> authProviders = new ArrayList<>();
	public String requiredAuth;
	public URL googleStoreBaseUrl;
	public List<String> googleSubscriptionIds;
	public List<String> activeGoogleSubscriptionBasePlans;
	public LinkedHashMap<String, List<String>> activeAmazonSubscriptions = new LinkedHashMap<>();
	public List<String> amazonChildSubscriptionSkus;
	public List<String> activeAmazonChildSubscriptionSkus;
	/** Set when the config names Google Play subscriptions / Amazon subscriptions or SKUs. */
	public boolean hasGoogleConfig;
	public boolean hasAmazonConfig;
	public Uri externalLinkPurchaseURL;
	public SubscriptionLevelGroup googleSubscriptionLevelGroup;
	public SubscriptionLevelGroup amazonSubscriptionLevelGroup;
	public List<String> settingsItems;
	/** Links starting with one of these always open outside the app. */
	public List<String> forceExternalUrls;
	public List<Tab> tabs = new ArrayList<>();

	public BoltConfig(BoltBundle bundle)
	{
		JSONObject json = bundle.readJSON("config.json");
		liveDomain = json.optString("liveDomain");
		timeLinesURL = url(json, "timeLinesURL");
		internalServerPort = json.optInt("internalServerPort");
		customModules = strings(json, "customModules");
		// Built even when "paywall" is absent: a null object gives the standard type.
		paywall = new Paywall(json.optJSONObject("paywall"));
		consentProvider = string(json, "consentProvider");
		// Both provider configs are always non-null; with the key absent every entry inside them
		// stays null.
		thirdPartyConfig = new ThirdPartyIntegrationProvidersConfig(json.optJSONObject("thirdPartyConfig"));
		thirdPartyAggregateConfig = new ThirdPartyIntegrationProvidersConfig(json.optJSONObject("thirdPartyAggregateConfig"));
		providers = strings(json, "providers");
		pushProvider = string(json, "pushProvider");
		JSONObject sets = object(json, "timelineSets");
		for (Iterator<String> keys = sets.keys(); keys.hasNext(); )
		{
			String key = keys.next();
			timelineSets.put(key, new TimelineSet(sets.optJSONObject(key)));
		}
		JSONArray auths = array(json, "authProviders");
		for (int i = 0; i < auths.length(); i++)
		{
			authProviders.add(new AuthConfig(auths.optJSONObject(i)));
		}
		requiredAuth = string(json, "requiredAuth");
		googleStoreBaseUrl = url(json, "googleStoreBaseUrl");
		googleSubscriptionIds = strings(json, "googleSubscriptionIds");
		activeGoogleSubscriptionBasePlans = strings(json, "activeGoogleSubscriptionBasePlans");
		JSONObject amazon = object(json, "activeAmazonSubscriptions");
		for (Iterator<String> keys = amazon.keys(); keys.hasNext(); )
		{
			String key = keys.next();
			// Each value is read as a string array; a value that is not an array gives an empty
			// list, but the key is still put in the map.
			activeAmazonSubscriptions.put(key, strings(amazon, key));
		}
		amazonChildSubscriptionSkus = strings(json, "amazonChildSubscriptionSkus");
		activeAmazonChildSubscriptionSkus = strings(json, "activeAmazonChildSubscriptionSkus");
		// These flags must come after the lists are filled. For example, no
		// activeAmazonSubscriptions but amazonChildSubscriptionSkus ["x"] still gives
		// hasAmazonConfig true.
		hasGoogleConfig = !googleSubscriptionIds.isEmpty();
		hasAmazonConfig = !activeAmazonSubscriptions.isEmpty() || !amazonChildSubscriptionSkus.isEmpty();
		String purchaseUrl = string(json, "externalLinkPurchaseURL");
		// string returns null for an absent or JSON-null key, so Uri.parse only ever sees a real
		// string.
		externalLinkPurchaseURL = (purchaseUrl == null) ? null : Uri.parse(purchaseUrl);
		// from returns null when the key is absent, so callers must handle a null group.
		googleSubscriptionLevelGroup = SubscriptionLevelGroup.from(json.optJSONObject("googleSubscriptionLevelGroup"));
		amazonSubscriptionLevelGroup = SubscriptionLevelGroup.from(json.optJSONObject("amazonSubscriptionLevelGroup"));
		settingsItems = strings(json, "settingsItems");
		forceExternalUrls = strings(json, "forceExternalUrls");
		JSONArray tabList = array(json, "tabs");
		for (int i = 0; i < tabList.length(); i++)
		{
			tabs.add(new Tab(tabList.optJSONObject(i)));
		}
	}

	public boolean darkModeIsAvailable()
	{
		// Matches only the exact, case-sensitive item "darkmode".
		return hasSettingsItem("darkmode");
	}

	public boolean hasSettingsItem(String item)
	{
		return settingsItems.contains(item);
	}

	public boolean hasProvider(String providerKeyName)
	{
		return providers.contains(providerKeyName);
	}

	/** True for http(s) links on the live domain (host, or host:port). */
	public boolean shouldOpenInternally(Uri uri)
	{
		String scheme = uri.getScheme();
		return ("http".equals(scheme) || "https".equals(scheme)) &&
			(liveDomain.equals(uri.getEncodedAuthority()) || liveDomain.equals(uri.getHost()));
	}

	public boolean isForcedExternalUrl(String url)
	{
		// A linear scan that returns on the first matching prefix. An empty list gives false, and
		// an empty-string prefix would match every URL.
		for (String prefix : forceExternalUrls)
		{
			if (url.startsWith(prefix))
			{
				return true;
			}
		}
		return false;
	}

	public Tab tab(String tabId)
	{
		// On duplicate ids the first tab in config order wins. No match gives null.
		for (Tab tab : tabs)
		{
			if (tab.id.equals(tabId))
			{
				return tab;
			}
		}
		return null;
	}

	// JSON helpers

	static String string(JSONObject json, String key)
	{
		// isNull is true for both a missing key and an explicit JSON null. Any other value goes
		// through optString, which turns non-strings into their text, e.g. 8080 becomes "8080".
		return json.isNull(key) ? null : json.optString(key);
	}

	static JSONObject object(JSONObject json, String key)
	{
		JSONObject value = json.optJSONObject(key);
		// A fresh empty object lets callers iterate keys without a null check.
		return (value == null) ? new JSONObject() : value;
	}

	static JSONArray array(JSONObject json, String key)
	{
		JSONArray value = json.optJSONArray(key);
		// Also used when the key holds a non-array value, which is then treated as empty.
		return (value == null) ? new JSONArray() : value;
	}

	static List<String> strings(JSONObject json, String key)
	{
		JSONArray array = array(json, key);
		List<String> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++)
		{
			// Non-string elements become their text form, e.g. 3 becomes "3".
			list.add(array.optString(i));
		}
		return list;
	}

	static URL url(JSONObject json, String key)
	{
		return URLUtils.URLWithString(string(json, key));
	}

	// Nested types

	public enum TabType { timeline, following, storefront, settings, saved_timeline, webview, unmanaged_webview }

	/** One bottom-navigation tab: {"id", "type", "title", "url"}. */
	public static class Tab
	{
		public String id;
		public TabType type;
		public String title;
		public String url;

		Tab(JSONObject json)
		{
			id = json.optString("id");
			// The type must exactly match a TabType constant name. Otherwise valueOf throws
			// IllegalArgumentException and the whole BoltConfig constructor fails, including when
			// "type" is absent and optString gives "".
			type = TabType.valueOf(json.optString("type"));
			title = json.optString("title");
			url = string(json, "url");
		}
	}

	public static class Paywall
	{
		public enum Type { standard, metered, zephr }

		public Type type;
		/** ZephrPaywallParameters for a zephr paywall, else null. */
		public Object parameters;

		Paywall(JSONObject json)
		{
			// A paywall object without "type" falls back to standard. An unknown type name throws,
			// as with Tab.
			type = (json == null) ? Type.standard : Type.valueOf(json.optString("type", "standard"));
			// Only a zephr paywall gets a parameters object, so callers must check type before
			// casting.
			parameters = (type == Type.zephr) ? new ZephrPaywallParameters() : null;
		}
	}

	public static class ThirdPartyAnalyticsConfig
	{
	}

	public static class UrbanAirshipConfig extends ThirdPartyAnalyticsConfig
	{
		public String developmentAppKey;
		public String developmentAppSecret;
		public String productionAppKey;
		public String productionAppSecret;
		public String[] whitelist;
		public String site;
		public boolean analyticsEnabled;

		UrbanAirshipConfig(JSONObject json)
		{
			developmentAppKey = string(json, "developmentAppKey");
			developmentAppSecret = string(json, "developmentAppSecret");
			productionAppKey = string(json, "productionAppKey");
			productionAppSecret = string(json, "productionAppSecret");
			// Null when the key is absent, unlike a present empty or non-array value, which gives
			// an empty array.
			whitelist = json.has("whitelist") ? strings(json, "whitelist").toArray(new String[0]) : null;
			// The defaults "US" and analytics on apply whenever those keys are missing.
			site = json.optString("site", "US");
			analyticsEnabled = json.optBoolean("analyticsEnabled", true);
		}
	}

	/** One entry per integration; an entry is set when its key has an object in the JSON. */
	public static class ThirdPartyIntegrationProvidersConfig
	{
		/** Each name is also the class name of the module in com.altero.pugpigbolt.modules. */
		public enum Key
		{
			AnalyticsAdobe, AnalyticsAlchemer, AnalyticsAmplitude, AnalyticsAppsFlyer, AnalyticsBraze,
			AnalyticsChartbeat, Chromecast, AnalyticsComScore, AnalyticsDotmetrics, AnalyticsFacebook,
			AnalyticsFirebase, AnalyticsGoogleTagManager, AnalyticsGemius, AnalyticsMarfeel, AnalyticsMarigold,
			AnalyticsMixPanel, AnalyticsNielsen, AnalyticsOmniture, AnalyticsOneSignal, AnalyticsCleverPush,
			AnalyticsPermutive, AnalyticsPushly, AnalyticsSegment, AnalyticsSnowplow, AnalyticsTealium,
			AnalyticsUrbanAirship, Viafoura
		}

		public ThirdPartyAnalyticsConfig adobe, alchemer, amplitude, appsFlyer, braze, chartbeat, chromecast,
			comScore, didomi, dotmetrics, facebook, firebase, googleTagManager, googleUMP, gemius, marfeel,
			marigold, mixpanel, nielsen, omniture, oneSignal, cleverPush, oneTrust, permutive, pushly, segment,
			snowplow, sourcepoint, tealium, viafoura;
		/**
		 * Unlike the other entries, this one keeps the parsed settings rather than serving as a
		 * presence marker.
		 */
		public UrbanAirshipConfig urbanAirship;

		ThirdPartyIntegrationProvidersConfig(JSONObject json)
		{
			// A missing section leaves every field null, so each integration reads as not
			// configured.
			if (json == null)
			{
				return;
			}
			adobe = entry(json, "adobe");
			alchemer = entry(json, "alchemer");
			amplitude = entry(json, "amplitude");
			appsFlyer = entry(json, "appsFlyer");
			braze = entry(json, "braze");
			chartbeat = entry(json, "chartbeat");
			chromecast = entry(json, "chromecast");
			comScore = entry(json, "comScore");
			didomi = entry(json, "didomi");
			dotmetrics = entry(json, "dotmetrics");
			facebook = entry(json, "facebook");
			firebase = entry(json, "firebase");
			googleTagManager = entry(json, "googleTagManager");
			googleUMP = entry(json, "googleUMP");
			gemius = entry(json, "gemius");
			marfeel = entry(json, "marfeel");
			marigold = entry(json, "marigold");
			mixpanel = entry(json, "mixpanel");
			nielsen = entry(json, "nielsen");
			omniture = entry(json, "omniture");
			oneSignal = entry(json, "oneSignal");
			cleverPush = entry(json, "cleverPush");
			oneTrust = entry(json, "oneTrust");
			permutive = entry(json, "permutive");
			pushly = entry(json, "pushly");
			segment = entry(json, "segment");
			snowplow = entry(json, "snowplow");
			sourcepoint = entry(json, "sourcepoint");
			tealium = entry(json, "tealium");
			viafoura = entry(json, "viafoura");
			JSONObject airship = json.optJSONObject("urbanAirship");
			urbanAirship = (airship == null) ? null : new UrbanAirshipConfig(airship);
		}

		private static ThirdPartyAnalyticsConfig entry(JSONObject json, String key)
		{
			// Only presence counts and the object's contents are dropped. A non-object value such
			// as true counts as absent.
			return json.optJSONObject(key) == null ? null : new ThirdPartyAnalyticsConfig();
		}
	}

	/** {"selected": [ids]}: the items of the set that are selected. */
	public static class TimelineSet
	{
		private final List<String> selected;

		TimelineSet(JSONObject json)
		{
			// A set without "selected" yields an empty list, never null.
			selected = strings(json, "selected");
		}

		public List<String> getSelected()
		{
			return selected;
		}
	}

	/** One auth provider: {"key", "type", "url", "allowRegistration", "params", "loginProvider", "loginUrl"}. */
	public static class AuthConfig
	{
		public String key;
		public String type;
		public URL url;
		public boolean allowRegistration;
		public PugpigAuthConfig pugpigAuthConfig;
		private final URL loginUrl;
		private final String loginProvider;

		AuthConfig(JSONObject json)
		{
			key = json.optString("key");
			type = json.optString("type");
			url = BoltConfig.url(json, "url");
			allowRegistration = json.optBoolean("allowRegistration");
			// The field names come from "params", and the list is empty when that key is absent.
			pugpigAuthConfig = new PugpigAuthConfig(strings(json, "params"));
			loginProvider = string(json, "loginProvider");
			loginUrl = BoltConfig.url(json, "loginUrl");
		}

		/** A WebLoginProvider for "loginProvider": "web" with a "loginUrl", else null. */
		public LoginProvider getLoginProvider()
		{
			// Needs both conditions, "web" spelled exactly and a loginUrl that url parsed to
			// non-null. A new provider is built on each call.
			return ("web".equals(loginProvider) && loginUrl != null) ? new WebLoginProvider(loginUrl) : null;
		}
	}

	/** What a Pugpig auth provider asks for: the names of its sign-in fields. */
	public static class PugpigAuthConfig
	{
		public List<String> params;

		PugpigAuthConfig(List<String> params)
		{
			this.params = params;
		}
	}

	/** {"subscriptionLevels": [{"name"}]}. */
	public static class SubscriptionLevelGroup
	{
		public List<SubscriptionLevel> subscriptionLevels = new ArrayList<>();

		static SubscriptionLevelGroup from(JSONObject json)
		{
			if (json == null)
			{
				// Returning null rather than an empty group lets callers tell "not configured"
				// from "configured with no levels".
				return null;
			}
			SubscriptionLevelGroup group = new SubscriptionLevelGroup();
			JSONArray levels = array(json, "subscriptionLevels");
			for (int i = 0; i < levels.length(); i++)
			{
				SubscriptionLevel level = new SubscriptionLevel();
				// optString gives "" for a level without "name".
				level.name = levels.optJSONObject(i).optString("name");
				group.subscriptionLevels.add(level);
			}
			return group;
		}
	}

	public static class SubscriptionLevel
	{
		public String name;
	}
}
