/*
 * Gathers the app's authorisation sources behind one object: a third-party sign-in, a voucher
 * sign-in, and a Google Play or Amazon store chosen by the platform string. The object answers
 * access questions, starts purchases and sign-in navigation, and reports changes to registered
 * listeners. addProviders must run after construction to configure the sign-ins from the app
 * config and add the store; until then the store is a dummy and the concrete store fields stay
 * null. Store and sign-in changes arrive as broadcasts handled on the main thread, which compare
 * against remembered subscription state before notifying listeners. Many eligibility checks read
 * attributes from userInfo, which merges the user info of every enabled source.
 */
package com.altero.pugpigbolt.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.navigation.NavDirections;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.RecurrenceMode;
import com.altero.pugpig.net.auth.AmazonAuthorisation;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.DummyStoreAuthorisation;
import com.altero.pugpig.net.auth.GooglePlayAuthorisation;
import com.altero.pugpig.net.auth.KGOAuth2PKCELoginProvider;
import com.altero.pugpig.net.auth.LoginProvider;
import com.altero.pugpig.net.auth.PricingPhaseExtensionKt;
import com.altero.pugpig.net.auth.PugpigAuthorisation;
import com.altero.pugpig.net.auth.PugpigVoucherAuthorisation;
import com.altero.pugpig.net.auth.StoreAuthorisation;
import com.altero.pugpig.net.auth.WebLoginProvider;
import com.altero.pugpig.net.auth.WebLoginProviderManagementActivity;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedResult;
import com.altero.pugpigbolt.net.tokenmigrator.TokenMigrator;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.util.AlertUtils;
import com.altero.pugpigbolt.util.BooleanUtils;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.ICallableWith;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Acts as its own sign-in completion handler: passing this to the third-party sign-in makes each
 * attempt notify listeners and be tracked by analytics through run.
 */
public class Auth implements PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler
{
	/**
	 * Prefix for custom user-info attribute keys; userInfo reads the collection access token under
	 * this prefix.
	 */
	public static String CustomAttributeScheme = "http://schema.pugpig.com/attribute/";

	/**
	 * Coarse status computed by subscriberStatus, which checks the sources in a fixed order and
	 * returns the first match.
	 */
	public enum VagueAuthState
	{
		ExistingSubscriber,
		GooglePlaySubscriber,
		AmazonSubscriber,
		InactiveSubscriber,
		None
	}

	/**
	 * Listeners are always told, with a null message when there is no error. The outcome is judged
	 * by the third-party sign-in state, also when this runs after a voucher request.
	 */
	@Override
	public void run(AuthError error)
	{
		callbackAuthChanges(getUserFacingMessage(error));

		if (pugpigAuthorisation.hasLoggedIn())
		{
			App.getAnalytics().trackLogin();
		}
		else
		{
			if (error == null)
			{
				// A failed attempt that reports no error is still tracked as a failure, with the
				// UNKNOWN code.
				error = new AuthError(AuthError.UNKNOWN);
			}

			if (error.originalError() instanceof WebLoginProvider.CancelledException)
			{
				App.getAnalytics().trackLoginDismissed();
			}
			else
			{
				App.getAnalytics().trackLoginFailed(error);
			}
		}
	}

	/**
	 * Returns null for a null error. The network, no-internet and unknown codes map to fixed
	 * strings; UNKNOWN puts the original error's localised text into a detailed string when there
	 * is one. If that leaves nothing, the error's custom message is used, and after that the
	 * sign-in-required and expired codes get their own strings. Example: SUBSCRIPTION_EXPIRED with
	 * a custom message yields the custom message; without one it yields the expired string. Any
	 * other code without a custom message returns whatever empty value was reached.
	 */
	public static String getUserFacingMessage(AuthError error)
	{
		String message = null;

		if (error != null)
		{
			if (error.code() == AuthError.NETWORK_FAILURE)
			{
				message = StringUtils.getLocalisableString(R.string.pugpig_autherror_networkfailure);
			}
			else if (error.code() == AuthError.NO_INTERNET)
			{
				message = StringUtils.getLocalisableString(R.string.pugpig_error_no_internet_connection);
			}
			else if (error.code() == AuthError.UNKNOWN)
			{
				if (error.originalError() != null)
				{
					message = error.originalError().getLocalizedMessage();
				}

				if (message != null)
				{
					message = StringUtils.getLocalisableString(R.string.pugpig_autherror_unknown_detailed, message);
				}
				else
				{
					message = StringUtils.getLocalisableString(R.string.pugpig_autherror_unknown);
				}
			}
		}

		// The custom message only fills a gap, so it never replaces a non-empty string chosen from
		// the code above.
		if (error != null && TextUtils.isEmpty(message))
		{
			message = error.customMessage();
		}

		if (error != null && TextUtils.isEmpty(message))
		{
			if (error.code() == AuthError.SIGN_IN_REQUIRED)
			{
				return StringUtils.getLocalisableString(R.string.pugpig_autherror_signin);
			}
			else if (error.code() == AuthError.SUBSCRIPTION_EXPIRED)
			{
				return StringUtils.getLocalisableString(R.string.pugpig_autherror_subscriptionexpired);
			}
		}

		return message;
	}

	/**
	 * Starts as a dummy so store queries work before addProviders runs; addStoreAuths replaces it
	 * with the Google or Amazon authorisation when that store is configured.
	 */
	private StoreAuthorisation activeStoreAuthorisation = new DummyStoreAuthorisation();

	/**
	 * Written as a side effect of every userInfo call, so it holds the value from the most recent
	 * merge.
	 */
	public String collectionAccessToken;

	/**
	 * Becomes true once any sign-in or store source has been configured, and is never reset.
	 */
	private boolean enabled = false;

	/**
	 * These lists come from the config when a store is added and stay null otherwise.
	 * numberActiveStoreSubscriptions, getActiveSubscriptionIds and product refreshes read them
	 * only after checking that their store is available.
	 */
	private List<String> amazonSubscriptionIds;
	private List<String> activeAmazonSubscriptionIds;
	private List<String> activeGoogleSubscriptionBasePlans;

	/**
	 * Listeners keyed by a caller-chosen integer; addOnAuthChanged rejects a key that is already
	 * registered.
	 */
	private final Map<Integer, IRunnableWith<String>> onAuthChanged = new HashMap<>();

	/**
	 * Last seen store subscription flag and allowed-issue list, so a broadcast notifies listeners
	 * only when one of them actually changed.
	 */
	private boolean knownStoreSubscriptionState;
	private List<String> knownStoreAllowedIssues;

	/**
	 * Last seen combined subscription flag of the third-party and voucher sign-ins, used the same
	 * way for subscribe broadcasts from those providers.
	 */
	private boolean knownThirdPartySubscriptionState;

	private final PugpigAuthorisation pugpigAuthorisation;
	private final PugpigVoucherAuthorisation pugpigVoucherAuthorisation;
	private GooglePlayAuthorisation googlePlayAuthorisation;
	private AmazonAuthorisation amazonAuthorisation;

	public Auth()
	{
		super();
		pugpigAuthorisation = new PugpigAuthorisation();
		pugpigVoucherAuthorisation = new PugpigVoucherAuthorisation();

		// Every broadcast is re-posted to the main thread, so the remembered state fields and the
		// listener calls are only touched there.
		final Handler handler = new Handler(Looper.getMainLooper());
		Map<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> handlers = new HashMap<>();
		// The bundle carries the provider name, the change type and, for purchases, the product
		// identifier and an extra value used as the transaction id.
		handlers.put(AppBroadcastReceiver.Action.AuthorisationUpdated, bundle -> handler.post(() -> {
			String provider = bundle.getString("provider");
			Authorisation.ChangeType type = (Authorisation.ChangeType) bundle.get("type");
			if (provider != null)
			{
				if (provider.equals("amazon"))
				{
					// On an access change the Amazon subscription product set is refreshed first,
					// then the catalogue product ids are pushed to the active store.
					if (type == Authorisation.ChangeType.access)
					{
						if (amazonSubscriptionIds != null && !amazonSubscriptionIds.isEmpty())
						{
							amazonAuthorisation.updateProducts(new HashSet<>(amazonSubscriptionIds));
						}

						storeRefreshProducts();
					}

					boolean hasPurchasedSubscription = amazonAuthorisation.hasPurchasedSubscription();
					List<String> allowedIssues = amazonAuthorisation.allowedIssues();
					// Listeners hear about a store change only when the subscription flag or the
					// allowed issues differ from the remembered ones. The list is copied so the
					// remembered value stays separate from the list the store returned.
					if (knownStoreSubscriptionState != hasPurchasedSubscription ||
						!Objects.equals(knownStoreAllowedIssues, allowedIssues))
					{
						callbackAuthChanges(null);

						knownStoreSubscriptionState = hasPurchasedSubscription;
						knownStoreAllowedIssues = (allowedIssues == null) ? null : new ArrayList<>(allowedIssues);
					}

				}
				else if (provider.equals("googleplay"))
				{
					if (type == Authorisation.ChangeType.access)
					{
						storeRefreshProducts();
					}

					boolean hasPurchasedSubscription = googlePlayAuthorisation.hasPurchasedSubscription();
					List<String> allowedIssues = googlePlayAuthorisation.allowedIssues();
					if (knownStoreSubscriptionState != hasPurchasedSubscription ||
						!Objects.equals(knownStoreAllowedIssues, allowedIssues))
					{
						callbackAuthChanges(null);

						knownStoreSubscriptionState = hasPurchasedSubscription;
						knownStoreAllowedIssues = (allowedIssues == null) ? null : new ArrayList<>(allowedIssues);
					}
				}

				// Amazon purchases are tracked without price data, as an empty currency and 0.0.
				// Google purchases pass the store's currency and price, and the extra value as the
				// transaction id.
				if (type == Authorisation.ChangeType.purchase)
				{
					String productId = bundle.getString("identifier");

					if (provider.equals("amazon"))
					{
						App.getAnalytics().trackSinglePurchase(productId, "", 0.0, "", provider);
					} else if (provider.equals("googleplay"))
					{
						String transactionId = bundle.getString("extra");
						App.getAnalytics().trackSinglePurchase(productId,
							googlePlayAuthorisation.priceCurrency(productId),
							googlePlayAuthorisation.priceValue(productId), transactionId, provider);
					}
				}

				if (type == Authorisation.ChangeType.subscribe)
				{
					String productId = bundle.getString("identifier");

					if (provider.equals("amazon"))
					{
						App.getAnalytics().trackSubscriptionPurchase(productId, "", 0.0, "", provider);
					}
					else if (provider.equals("googleplay"))
					{
						String transactionId = bundle.getString("extra");

						App.getAnalytics().trackSubscriptionPurchase(
							productId,
							googlePlayAuthorisation.priceCurrency(productId),
							googlePlayAuthorisation.priceValue(productId), transactionId, provider);

						// After a Google subscription, and only when the tab activity is in front
						// and linking is possible, a non-cancellable dialog offers to link the
						// receipt. Register navigates only when link directions come back
						// non-null.
						Activity activity = App.foregroundActivity();
						if (activity instanceof TabContainerActivity && canLinkSubscription())
						{
							String title = StringUtils.getLocalisableString(R.string.pugpig_title_receiptregistration);
							String message = StringUtils.getLocalisableString(R.string.pugpig_copy_receiptregistration);
							String register = StringUtils.getLocalisableString(R.string.pugpig_button_receiptregistration_register);
							String cancel = StringUtils.getLocalisableString(R.string.pugpig_button_receiptregistration_cancel);

							AlertDialog.Builder builder =
								new AlertDialog.Builder(activity, R.style.ThemeOverlay_AppCompat_Dialog_Alert)
									.setCancelable(false)
									.setTitle(title)
									.setPositiveButton(register, (di, i) -> {
										App.getAnalytics().trackSubscriptionLinkTapped("modal");
										NavDirections action = getLinkSubscriptionNavDirections(activity);
										if (action != null)
										{
											((TabContainerActivity) activity).navigate(action);
										}

									}).setNegativeButton(cancel, (di, i) -> {
										App.getAnalytics().trackSubscriptionLinkDismissed();
									});

							if (!TextUtils.isEmpty(message))
							{
								builder.setMessage(message);
							}

							AlertDialog dialog = builder.create();
							dialog.setOnShowListener(di -> {
								App.getAnalytics().trackSubscriptionLinkDisplayed();
							});

							dialog.show();
						}
					}
					else
					{
						// Subscribe broadcasts from neither store come from the sign-in providers;
						// their combined subscription flag is recomputed and listeners hear only
						// of a change.
						boolean hasPurchasedSubscription = pugpigAuthorisation.hasPurchasedSubscription() ||
							pugpigVoucherAuthorisation.hasPurchasedSubscription();

						if (knownThirdPartySubscriptionState != hasPurchasedSubscription)
						{
							callbackAuthChanges(null);

							knownThirdPartySubscriptionState = hasPurchasedSubscription;
						}
					}
				}
				else if (type == Authorisation.ChangeType.userinfo)
				{
					// User-info and login changes always notify listeners, with no comparison.
					callbackAuthChanges(null);
				} else if (type == Authorisation.ChangeType.login)
				{
					callbackAuthChanges(null);
				}
			}
		}));

		// Registered with the application context, so the handlers keep running for as long as the
		// receiver holds them.
		AppBroadcastReceiver.register(App.getContext(), handlers);
	}

	private String defaultParams;

	/**
	 * Must be called once the config is loaded. Each configured provider is set up, then the
	 * combined sign-in subscription state is snapshotted as the baseline for later broadcasts, and
	 * then the store is added.
	 */
	public void addProviders()
	{
		for (BoltConfig.AuthConfig config : App.getConfig().authProviders)
		{
			addPugpigAuth(config.key, config.type, config.url, config.allowRegistration, config.getLoginProvider());
		}

		knownThirdPartySubscriptionState =
			pugpigAuthorisation.hasPurchasedSubscription() ||
			pugpigVoucherAuthorisation.hasPurchasedSubscription();

		addStoreAuths();
	}

	/**
	 * Entries without a key or URL are skipped. Token migrators run before initialisation and try
	 * to sign in after it. Type PugpigVoucher configures the voucher authorisation and any other
	 * type the third-party one, so a later entry of the same kind reconfigures the same object.
	 * Example: a base URL ending in auth becomes auth/, and its sign-in URL becomes
	 * auth/sign_in/?%s.
	 */
	private void addPugpigAuth(String key, String type, URL url, boolean allowRegistration, LoginProvider loginProvider)
	{
		if (!TextUtils.isEmpty(key) && url != null && !TextUtils.isEmpty(url.toExternalForm()))
		{
			for (TokenMigrator migrator : App.getTokenMigrators())
			{
				migrator.migrateIfNeeded(key);
			}

			PugpigAuthorisation.migratePublishAuthorisation(key);

			enabled = true;

			String baseURL = url.toExternalForm();
			if (!baseURL.endsWith("/"))
			{
				baseURL += "/";
			}

			String signInURL = baseURL + "sign_in/?%s";
			String renewTokenURL = baseURL + "renew_token/?token=%s";
			String verifySubscriptionURL = baseURL + "verify_subscription/?token=%s";
			String cancel = "";

			PugpigAuthorisation authorisation = type.equals("PugpigVoucher") ? pugpigVoucherAuthorisation : pugpigAuthorisation;
			authorisation.setDefaultParams(getDefaultParams());
			authorisation.initWithName(key, signInURL, renewTokenURL, verifySubscriptionURL, cancel);
			authorisation.loginProvider = loginProvider;

			// The check reads the third-party authorisation's login provider, which the assignment
			// above has just set when this entry is the third-party one.
			if (allowRegistration && pugpigAuthorisationIsWebLoginProvider())
			{
				authorisation.registerReceiptEndpoint = baseURL + "receipt_postback_googleplay/";
			}

			for (TokenMigrator migrator : App.getTokenMigrators())
			{
				migrator.signInIfPossible(authorisation);
			}
		}
	}

	private static final String KGAuthDeviceIdParamName = "uuid";

	/**
	 * Built once and cached: an ampersand, the uuid parameter name and the URL-encoded device
	 * identity. The same string is given to each authorisation.
	 */
	public String getDefaultParams()
	{
		if (defaultParams == null)
		{
			defaultParams = "&" + KGAuthDeviceIdParamName + "=" + DeprecatedUtils.urlEncode(DeviceIdentity.deviceIdentity());
		}

		return defaultParams;
	}

	/**
	 * The store is chosen by the platform string resource and then by whether the config has
	 * settings for that store; any other outcome leaves a dummy.
	 */
	private void addStoreAuths()
	{
		BoltConfig config = App.getConfig();

		String activeStore = App.getContext().getString(R.string.platform);

		if ("googleplay".equals(activeStore))
		{
			if (config.hasGoogleConfig)
			{
				App.getLog().d("Google Play Store active");
				addGoogleStoreAuth(config.googleStoreBaseUrl, config.googleSubscriptionIds, config.activeGoogleSubscriptionBasePlans);
				activeStoreAuthorisation = googlePlayAuthorisation;
			}
			else
			{
				App.getLog().d("Google Play Store unused");
				activeStoreAuthorisation = new DummyStoreAuthorisation();
			}
		}
		else if ("amazon".equals(activeStore))
		{
			if (config.hasAmazonConfig)
			{
				App.getLog().d("Amazon Store active");
				addAmazonStoreAuth(config.activeAmazonSubscriptions, config.amazonChildSubscriptionSkus, config.activeAmazonChildSubscriptionSkus);
				activeStoreAuthorisation = amazonAuthorisation;
			}
			else
			{
				App.getLog().d("Amazon Store unused");
				activeStoreAuthorisation = new DummyStoreAuthorisation();
			}
		}
		else
		{
			App.getLog().d("No stores active");
			activeStoreAuthorisation = new DummyStoreAuthorisation();
		}
	}

	/**
	 * The product map builds the store authorisation, the bundle ids are kept for later product
	 * refreshes, and the active ids are kept for counting. The current purchase state becomes the
	 * baseline that later broadcasts compare against.
	 */
	private void addAmazonStoreAuth(
		LinkedHashMap<String, List<String>> productIdentifiersByStore,
		List<String> bundleIds, List<String> activeAmazonSubscriptions)
	{
		enabled = true;
		amazonAuthorisation = new AmazonAuthorisation(productIdentifiersByStore);
		amazonSubscriptionIds = bundleIds;
		activeAmazonSubscriptionIds = activeAmazonSubscriptions;
		knownStoreSubscriptionState = amazonAuthorisation.hasPurchasedSubscription();
		amazonAuthorisation.setDefaultParams(getDefaultParams());
	}

	/**
	 * Same pattern as the Amazon setup: the active base plans are kept for counting and the
	 * current purchase state is the broadcast baseline.
	 */
	private void addGoogleStoreAuth(URL url, List<String> subscriptionIds, List<String> activeGoogleSubscriptions)
	{
		enabled = true;
		googlePlayAuthorisation = new GooglePlayAuthorisation(url, subscriptionIds);
		activeGoogleSubscriptionBasePlans = activeGoogleSubscriptions;
		knownStoreSubscriptionState = googlePlayAuthorisation.hasPurchasedSubscription();
		googlePlayAuthorisation.setDefaultParams(getDefaultParams());
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public boolean isThirdPartyAuthEnabled()
	{
		return pugpigAuthorisation.isEnabled();
	}

	/**
	 * Sign-in is offered only when the third-party sign-in is configured and nobody is signed in
	 * yet.
	 */
	public boolean isEligibleForThirdPartySignIn() {
		return isThirdPartyAuthEnabled() && !isAuthorisedByThirdParty();
	}

	public boolean isVouchersEnabled()
	{
		return pugpigVoucherAuthorisation.isEnabled();
	}

	public boolean isStoreEnabled()
	{
		return activeStoreAuthorisation.isStoreAvailable();
	}

	public boolean isAuthorisedByThirdParty()
	{
		return pugpigAuthorisation.hasLoggedIn();
	}

	public boolean isThirdPartySubscriptionActive() {
		return pugpigAuthorisation.hasPurchasedSubscription();
	}

	public boolean isAuthorisedByVoucher()
	{
		return pugpigVoucherAuthorisation.hasLoggedIn();
	}

	/**
	 * Both parts must hold; this works the same for the dummy store and for a real one.
	 */
	public boolean isAuthorisedByStore()
	{
		return activeStoreAuthorisation.isStoreAvailable() && activeStoreAuthorisation.hasPurchasedSubscription();
	}

	public boolean isAuthorisedByGoogleStore()
	{
		return isGoogleStoreAvailable() && googlePlayAuthorisation.hasPurchasedSubscription();
	}

	/**
	 * Counts a signed-in third-party user even without a subscription, unlike hasAccess, which
	 * needs a purchased subscription from some source.
	 */
	public boolean isAuthorised()
	{
		return isAuthorisedByStore() || isAuthorisedByThirdParty();
	}

	/**
	 * The sign-ins are checked with the feed id itself. The store is checked with the feed's
	 * catalogue id for the active store, falling back to the feed id when the catalogue has none.
	 * Example: feed weekly with store id weekly_sub is checked as weekly_sub. With no available
	 * store the result is false.
	 */
	public boolean isAuthorisedForFeed(String productId)
	{
		boolean isAuthorised;

		if (pugpigAuthorisation.hasPurchasedProductIdentifier(productId) || pugpigVoucherAuthorisation.hasPurchasedProductIdentifier(productId))
		{
			isAuthorised = true;
		}
		else
		{
			String storeProductId = storeProductId(productId);
			if (TextUtils.isEmpty(storeProductId))
			{
				storeProductId = productId;
			}

			StoreAuthorisation store = activeStore();
			isAuthorised = (store != null && store.hasPurchasedProductIdentifier(storeProductId));
		}

		return isAuthorised;
	}

	public boolean hasPPAuthLoginProvider()
	{
		return pugpigAuthorisation.loginProvider != null;
	}

	public boolean pugpigAuthorisationIsWebLoginProvider()
	{
		return hasPPAuthLoginProvider() && pugpigAuthorisation.loginProvider instanceof  WebLoginProvider;
	}

	@Nullable
	public KGOAuth2PKCELoginProvider getKGOAuth2PKCELoginProvider()
	{
		KGOAuth2PKCELoginProvider loginProvider = null;
		if (hasPPAuthLoginProvider())
		{
			if (pugpigAuthorisation.loginProvider instanceof KGOAuth2PKCELoginProvider)
			{
				loginProvider = (KGOAuth2PKCELoginProvider) pugpigAuthorisation.loginProvider;
			}
		}

		return loginProvider;
	}

	/**
	 * True when any of the third-party, voucher or store sources reports a purchased subscription.
	 */
	public boolean hasAccess()
	{
		return pugpigAuthorisation.hasPurchasedSubscription() ||
			pugpigVoucherAuthorisation.hasPurchasedSubscription() ||
			isAuthorisedByStore();
	}

	public boolean hasRequiredAuthConfigured()
	{
		return App.getConfig().requiredAuth != null;
	}

	/**
	 * True only when the configured required auth names the third-party authorisation and it is
	 * not signed in; an empty or different name gives false.
	 */
	public boolean requiresLogin()
	{
		boolean login = false;

		String requiredAuth = App.getConfig().requiredAuth;
		if (!TextUtils.isEmpty(requiredAuth))
		{
			if (requiredAuth.equals(pugpigAuthorisation.name))
			{
				login = !pugpigAuthorisation.hasLoggedIn();
			}
		}

		return login;
	}

	/**
	 * Based on the presence of an active token rather than on hasLoggedIn.
	 */
	public boolean isLoggedIn()
	{
		return !TextUtils.isEmpty(pugpigAuthorisation.activeToken());
	}

	public String activeThirdPartyToken()
	{
		return pugpigAuthorisation.activeToken();
	}

	/**
	 * Builds a multi-line log summary. The first line holds the status and subscription message;
	 * then come a store line when a store is available, and lines for the third-party and voucher
	 * sign-ins when they are enabled. Each line reads state, issues, product. Issues are some when
	 * grants exist, all when subscribed without grants, none otherwise. A signed-out sign-in shows
	 * uninitialised, none.
	 */
	public String getLogAuthPreamble()
	{
		final Function<PugpigAuthorisation,String> authSummary = authorisation -> {

			String authState, issueState, product;

			if (authorisation.hasLoggedIn())
			{
				authState = authorisation.hasPurchasedSubscription() ? "active" : "inactive";

				if (authorisation.hasIssueGrants())
				{
					issueState = "some";
				}
				else
				{
					issueState = "none";
					if (authorisation.hasPurchasedSubscription()) { issueState = "all"; }
				}
			}
			else
			{
				authState = "uninitialised";
				issueState = "none";
			}

			product = authorisation.subscriptionMessage();
			if (product == null) { product = ""; }

			return String.format("%s, %s, %s", authState, issueState, product);
		};

		StringBuilder builder = new StringBuilder();

		String message = subscriptionMessage();
		if (message == null) { message = ""; }

		VagueAuthState state = subscriberStatus();

		builder.append(String.format("Authorisation (%s) %s\n", state, message));

		if (activeStoreAuthorisation.isStoreAvailable())
		{
			String authState, issueState, product;

			authState = activeStoreAuthorisation.hasPurchasedSubscription() ? "active" : "inactive";

			// For the store, a non-null allowed-issue list counts as issue grants.
			if (activeStoreAuthorisation.allowedIssues() != null)
			{
				issueState = "some";
			}
			else
			{
				issueState = "none";
				if (activeStoreAuthorisation.hasPurchasedSubscription()) { issueState = "all"; }
			}

			product = activeStoreAuthorisation.subscriptionMessage();
			if (product == null) { product = ""; }

			builder.append(String.format("%s Authorisation %s, %s, %s\n", activeStoreAuthorisation.storeName(), authState, issueState, product));
		}

		if (pugpigAuthorisation.isEnabled())
		{
			builder.append("3rd-party Authorisation ");
			builder.append(authSummary.apply(pugpigAuthorisation));
			builder.append("\n");
		}

		if (pugpigVoucherAuthorisation.isEnabled())
		{
			builder.append("Voucher Authorisation ");
			builder.append(authSummary.apply(pugpigVoucherAuthorisation));
			builder.append("\n");
		}

		return builder.toString();
	}

	/**
	 * Null when no store is available, so getReceiptsExportUri also returns null.
	 */
	public File getReceiptsFile()
	{
		File receiptsFile = null;

		if (activeStoreAuthorisation.isStoreAvailable())
		{
			receiptsFile = activeStoreAuthorisation.getReceiptsFile();
		}

		return receiptsFile;
	}

	public Uri getReceiptsExportUri()
	{
		File receiptsFile = getReceiptsFile();
		Uri exportUri = null;

		if (receiptsFile != null)
		{
			exportUri = App.getShare().externalUriForURL(FileUtils.fileURLWithPath(receiptsFile.getPath()));
		}

		return exportUri;
	}

	/**
	 * Keeps the first value seen for each key, so sources merged earlier win.
	 */
	private static class UserInfoEntryCollector  implements BiConsumer<String, String>
	{
		public UserInfoEntryCollector(Map<String, String> target)
		{
			this.target = target;
		}

		public void accept(String key, String value)
		{
			if (!target.containsKey(key))
			{
				target.put(key, value);
			}
		}

		private final Map<String, String> target;
	}

	/**
	 * Sources are listed as third-party, voucher, Google, Amazon, enabled or available ones only.
	 * The first pass merges only subscribed sources, the second merges all, so a subscribed
	 * source's attribute beats an unsubscribed one's. Example: voucher subscribed with k=a and
	 * third-party unsubscribed with k=b gives k=a. The map is rebuilt on every call.
	 */
	public Map<String, String> userInfo()
	{
		Map<String, String> userInfo = new HashMap<>();

		List<Authorisation> authorisations = new ArrayList<>();
		if (pugpigAuthorisation.isEnabled())
		{
			authorisations.add(pugpigAuthorisation);
		}
		if (pugpigVoucherAuthorisation.isEnabled())
		{
			authorisations.add(pugpigVoucherAuthorisation);
		}
		if (isGoogleStoreAvailable())
		{
			authorisations.add(googlePlayAuthorisation);
		}
		if (isAmazonStoreAvailable())
		{
			authorisations.add(amazonAuthorisation);
		}

		for (Authorisation authorisation : authorisations)
		{
			if (authorisation.hasPurchasedSubscription())
			{
				Dictionary.toStringMap(authorisation.userInfo()).forEach(new UserInfoEntryCollector(userInfo));
			}
		}

		for (Authorisation authorisation : authorisations)
		{
			Dictionary.toStringMap(authorisation.userInfo()).forEach(new UserInfoEntryCollector(userInfo));
		}

		collectionAccessToken = userInfo.get(Auth.CustomAttributeScheme + "collection_access_token");

		return userInfo;
	}

	public BoltConfig.PugpigAuthConfig getPugpigAuthConfig()
	{
		return (pugpigAuthorisation.getAuthConfig() instanceof BoltConfig.PugpigAuthConfig) ?
			(BoltConfig.PugpigAuthConfig)pugpigAuthorisation.getAuthConfig() : null;
	}
	public BoltConfig.PugpigAuthConfig getPugpigVoucherAuthConfig()
	{
		return (pugpigVoucherAuthorisation.getAuthConfig() instanceof BoltConfig.PugpigAuthConfig) ?
			(BoltConfig.PugpigAuthConfig)pugpigVoucherAuthorisation.getAuthConfig() : null;
	}
	/**
	 * Third-party signed in and subscribed comes first, then Google, then Amazon, then third-party
	 * signed in without a subscription. The voucher sign-in never affects the result.
	 */
	public VagueAuthState subscriberStatus()
	{
		VagueAuthState state;
		if  (isAuthorisedByThirdParty() && pugpigAuthorisation.hasPurchasedSubscription()) {
			state = VagueAuthState.ExistingSubscriber;
		}
		else if (isGoogleStoreAvailable() && googlePlayAuthorisation.hasPurchasedSubscription()) {
			state = VagueAuthState.GooglePlaySubscriber;
		}
		else if (isAmazonStoreAvailable() && amazonAuthorisation.hasPurchasedSubscription()) {
			state = VagueAuthState.AmazonSubscriber;
		}
		else if (isAuthorisedByThirdParty() && !pugpigAuthorisation.hasPurchasedSubscription()) {
			state = VagueAuthState.InactiveSubscriber;
		}
		else {
			state = VagueAuthState.None;
		}

		return state;
	}

	/**
	 * Constant names prefix the string resource names and are matched by valueOf against the
	 * prefix of a pricing key.
	 */
	private enum PricingType {
		subscribe,
		thereafter,
		storefront,
		paywall
	}

	/**
	 * Thereafter pricing needs a base phase and otherwise yields null; for other types a missing
	 * base phase is replaced by the second phase. Finite phases are free-trial when the price is
	 * zero, pay up front with one cycle, and pay-as-you-go otherwise. Non-recurring phases are
	 * free-trial or up front, and infinite or unknown ones are from-every. Example: subscribe with
	 * a finite zero-price base gives subscribe_subscribe_price_introductory_free_trial.
	 */
	private Pair<String, String[]> googleOfferFromSubscription(ProductDetails.PricingPhase basePhase, ProductDetails.PricingPhase secondPhase, PricingType phaseType) {

		if (phaseType == PricingType.thereafter && basePhase == null)
		{
			return null;
		}

		if (basePhase == null)
		{
			basePhase = secondPhase;
		}

		switch (basePhase.getRecurrenceMode()) {
			case RecurrenceMode.FINITE_RECURRING:
				if (basePhase.getPriceAmountMicros() == 0) {
					return introductoryFreeTrialSubscriptionString(phaseType, basePhase, secondPhase);
				}

				if (basePhase.getBillingCycleCount() == 1) {
					return introductoryPayUpfrontSubscriptionString(phaseType, basePhase, secondPhase);
				}

				return introductoryPayAsYouGoSubscriptionString(phaseType, basePhase, secondPhase);
			case RecurrenceMode.INFINITE_RECURRING:
				return infiniteRecurringSubscriptionString(phaseType, basePhase);
			case RecurrenceMode.NON_RECURRING:
				if (basePhase.getPriceAmountMicros() == 0) {
					return introductoryFreeTrialSubscriptionString(phaseType, basePhase, secondPhase);
				}

				return introductoryPayUpfrontSubscriptionString(phaseType, basePhase, secondPhase);
			default:
				return infiniteRecurringSubscriptionString(phaseType, basePhase);
		}
	}

	/**
	 * The order of the array must match the placeholders of the named string, because it is passed
	 * positionally to String.format.
	 */
	private Pair<String, String[]> infiniteRecurringSubscriptionString(PricingType phaseType, ProductDetails.PricingPhase basePhase) {
		return new Pair<String, String[]>(String.format("%s_subscribe_from_every", phaseType), new String[]{
			basePhase.getFormattedPrice(),
			PricingPhaseExtensionKt.getCycle(basePhase)
		});
	}

	/**
	 * Free trial arguments: trial length, then the regular phase's price and cycle.
	 */
	private Pair<String, String[]> introductoryFreeTrialSubscriptionString(PricingType phaseType, ProductDetails.PricingPhase basePhase, ProductDetails.PricingPhase secondPhase) {
		return new Pair<String, String[]>(String.format("%s_subscribe_price_introductory_free_trial", phaseType), new String[]{
			PricingPhaseExtensionKt.getDuration(basePhase),
			secondPhase.getFormattedPrice(),
			PricingPhaseExtensionKt.getCycle(secondPhase)
		});
	}

	/**
	 * Up-front arguments: intro price and duration, then the regular price and cycle.
	 */
	private Pair<String, String[]> introductoryPayUpfrontSubscriptionString(PricingType phaseType, ProductDetails.PricingPhase basePhase, ProductDetails.PricingPhase secondPhase) {
		return new Pair<String, String[]>(String.format("%s_subscribe_price_introductory_pay_up_front", phaseType), new String[]{
			basePhase.getFormattedPrice(),
			PricingPhaseExtensionKt.getDuration(basePhase),
			secondPhase.getFormattedPrice(),
			PricingPhaseExtensionKt.getCycle(secondPhase)
		});
	}

	/**
	 * Pay-as-you-go arguments: intro price, its cycle and its duration, then the regular price.
	 */
	private Pair<String, String[]> introductoryPayAsYouGoSubscriptionString(PricingType phaseType, ProductDetails.PricingPhase basePhase, ProductDetails.PricingPhase secondPhase) {
		return new Pair<String, String[]>(String.format("%s_subscribe_price_introductory_pay_as_you_go", phaseType), new String[]{
			basePhase.getFormattedPrice(),
			PricingPhaseExtensionKt.getCycle(basePhase),
			PricingPhaseExtensionKt.getDuration(basePhase),
			secondPhase.getFormattedPrice()
		});
	}

	/**
	 * Opens subscription management through the app deep-link handler only when Google Play is
	 * available; the return value is that handler's result.
	 */
	public boolean launchGooglePlayStoreSubscriptions(Context context)
	{
		boolean result = false;
		if (isGoogleStoreAvailable())
		{
			result = App.handleDeepLink(context, Uri.parse("https://play.google.com/store/account/subscriptions"));
		}

		return result;
	}

	public boolean hasActiveStoreSubscriptions()
	{
		return numberActiveStoreSubscriptions() > 0;
	}

	/**
	 * Counts configured active plans of the available store, with Google checked first, not the
	 * user's purchases.
	 */
	private int numberActiveStoreSubscriptions()
	{
		if (isGoogleStoreAvailable())
		{
			return activeGoogleSubscriptionBasePlans.size();
		}
		else if (isAmazonStoreAvailable())
		{
			return activeAmazonSubscriptionIds.size();
		}

		return 0;
	}

	/**
	 * Get the list of the full store identifiers for the active store subscriptions of the available store.
	 *
	 * return List<String> the list of identifiers for the active store subscriptions, empty when no store is available.
	 */
	public List<String> getActiveSubscriptionIds()
	{
		if (isGoogleStoreAvailable())
		{
			return googlePlayAuthorisation.getActiveSubscriptionIds(activeGoogleSubscriptionBasePlans);
		}
		else if (isAmazonStoreAvailable())
		{
			return amazonAuthorisation.getActiveSubscriptionIds(activeAmazonSubscriptionIds);
		}

		return new ArrayList<>();
	}

	/**
	 * Takes a feedIdentifier and returns the store identifier that corresponds to the active store.
	 *
	 * <p>Will return null if the feed is not in the feed catalogue.</p>
	 *
	 * @param feedId identifier for a feed in the feed catalogue.
	 * @return store product identifier for the given feed.
	 */
	public String storeProductId(String feedId)
	{
		// Blocks on a synchronous catalogue lookup; returns null for a feed missing from the
		// catalogue.
		String storeName = activeStoreName();
		FeedReference feed = App.getCatalogFeed().getFeedByFeedIdSynchronously(feedId);
		return feed != null ? feed.storeIdentifiers.get(storeName) : null;
	}

	public String storePrice(String productId)
	{
		StoreAuthorisation activeStore = activeStore();
		return (activeStore == null) ? null : activeStore.productPrice(productId);
	}

	/**
	 * Keys take the form type/basePlanId; for example, paywall/monthly asks for paywall pricing of
	 * base plan monthly. When offer details exist, the named string is formatted with them;
	 * otherwise the plain paywall_subscribe string is used. Keys without a slash yield null.
	 */
	public ICallableWith<String, String> productPricingSubstitutions()
	{
		return key -> {
			String localisableString = null;

			int separatorLoc = key.indexOf("/");
			if (separatorLoc != -1)
			{
				String pricingType = key.substring(0, separatorLoc);
				String basePlanId = key.substring(separatorLoc + 1);

				Pair<String, String[]> stringSubs = localizableStringNameFor(basePlanId, pricingType);
				if (stringSubs != null)
				{
					localisableString = String.format(StringUtils.getNamedLocalisableString(stringSubs.first), (Object[]) stringSubs.second);
				}
				else
				{
					localisableString = StringUtils.getNamedLocalisableString(String.format("%s_subscribe", pricingType));
				}
			}

			return localisableString;
		};
	}

	/**
	 * With Google, the base plan's pricing phases are described. A pricing type name that matches
	 * no constant makes valueOf throw, which is turned into null so the caller falls back. With
	 * Amazon, the store price fills a type_subscribe_from string. Without a store, or when no
	 * phases or price are found, the result is null.
	 */
	private Pair<String, String[]> localizableStringNameFor(String basePlanId, String pricingTypeName)
	{
		Pair<String, String[]> stringSubs = null;

		if (isGoogleStoreAvailable())
		{
			Pair<ProductDetails.PricingPhase, ProductDetails.PricingPhase> phases =
				googlePlayAuthorisation.getSubscriptionPricingPhasesForBasePlan(basePlanId);
			if (phases != null)
			{
				try {
					stringSubs = googleOfferFromSubscription(phases.first, phases.second, PricingType.valueOf(pricingTypeName));
				}
				catch (IllegalArgumentException ex)
				{
					stringSubs = null;
				}
			}
		}
		else if (isAmazonStoreAvailable())
		{
			String price = storePrice(basePlanId);
			if (price != null)
			{
				stringSubs = new Pair<>(String.format("%s_subscribe_from", pricingTypeName), new String[] {
					price});
			}
		}

		return stringSubs;
	}

	/**
	 * Pushes the catalogue's product ids for the active store into that store once the catalogue
	 * has loaded; it does nothing without an available store.
	 */
	public void storeRefreshProducts()
	{
		StoreAuthorisation activeStore = activeStore();
		if (activeStore != null)
		{
			getProductIdsForStore(activeStore.storeName(), activeStore::updateProducts);
		}
	}

	/**
	 * The callback runs at most once per call, on the first catalogue state that has feeds. Empty
	 * ids are skipped, and a catalogue that never loads leaves the observer registered.
	 */
	private static void getProductIdsForStore(String storeName, IRunnableWith<Set<String>> callback)
	{
		LiveData<FeedResult> feedSource = App.getCatalogFeed().getState();
		// Collects the store product ids of the catalogue feeds once they are available.
		Observer<FeedResult> feedObserver = new Observer<FeedResult>()
		{
			@Override
			public void onChanged(FeedResult feedResult)
			{
				if (feedResult == null || feedResult.feeds == null)
				{
					return;
				}

				// Detaching before the set is built ensures that a later catalogue update cannot
				// trigger the callback again.
				feedSource.removeObserver(this);

				Set<String> productIds = new HashSet<>();
				for (FeedReference feed : feedResult.feeds)
				{
					String productId = feed.storeIdentifiers.get(storeName);
					if (!TextUtils.isEmpty(productId))
					{
						productIds.add(productId);
					}
				}

				callback.run(productIds);
			}
		};

		if (Looper.myLooper() != Looper.getMainLooper())
		{
			// We need the live data to be created/observed on the main thread
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(() -> feedSource.observeForever(feedObserver));
		}
		else
		{
			// Already on main thread.
			feedSource.observeForever(feedObserver);
		}
	}

	/**
	 * Does nothing when no store is available or the feed has no id for that store.
	 */
	public void storePurchase(Activity activity, FeedReference feed)
	{
		StoreAuthorisation activeStore = activeStore();
		if (activeStore != null)
		{
			String feedId = feed.storeIdentifiers.get(activeStore.storeName());
			if (!TextUtils.isEmpty(feedId))
			{
				activeStore.purchaseProduct(activity, feedId);
			}
		}
	}

	/**
	 * With Google, the id passed may carry more than the product id; analytics records the product
	 * id that Subscription.parse extracts, and nothing when parsing fails. With Amazon the id is
	 * tracked as given. Without a store nothing happens.
	 */
	public void storeSubscribe(Activity activity, String productId)
	{
		if (isGoogleStoreAvailable())
		{
			googlePlayAuthorisation.subscribe(activity, productId);

			GooglePlayAuthorisation.Subscription subscriptionRepresentation =
				GooglePlayAuthorisation.Subscription.parse(productId);

			if (subscriptionRepresentation != null)
			{
				App.getAnalytics().trackSubscriptionChosen(subscriptionRepresentation.getProductId());
			}
		}
		else if (isAmazonStoreAvailable())
		{
			amazonAuthorisation.subscribe(productId);

			App.getAnalytics().trackSubscriptionChosen(productId);
		}
	}

	public  String subscriptionMessage()
	{
		return pugpigAuthorisation.subscriptionMessage();
	}

	public String voucherMessage() { return pugpigVoucherAuthorisation.subscriptionMessage(); }

	/**
	 * Empty string rather than null when no store is available.
	 */
	public String storeMessage()
	{
		String message = "";
		if (activeStoreAuthorisation.isStoreAvailable())
		{
			message = activeStoreAuthorisation.subscriptionMessage();
		}

		return message;
	}

	/**
	 * Each key may be registered once; removeOnAuthChanged frees it for reuse.
	 */
	public void addOnAuthChanged(int subscription, IRunnableWith<String> callbackFn) throws IllegalArgumentException
	{
		if (onAuthChanged.containsKey(subscription))
		{
			throw new IllegalArgumentException("repeated auth monitoring for key " + subscription);
		}

		onAuthChanged.put(subscription, callbackFn);
	}

	public void removeOnAuthChanged(int subscription)
	{
		onAuthChanged.remove(subscription);
	}

	public NavDirections getLoginNavDirections()
	{
		return getLoginNavDirections(PugpigAuthorisation.AuthSessionType.signIn);
	}

	public NavDirections getLoginNavDirections(PugpigAuthorisation.AuthSessionType sessionType)
	{
		return getLoginNavDirections(sessionType, this);
	}

	/**
	 * Null when third-party sign-in is not configured or someone is already signed in, so callers
	 * must handle a missing destination.
	 */
	private NavDirections getLoginNavDirections(PugpigAuthorisation.AuthSessionType sessionType, PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler completionHandler)
	{
		NavDirections navDirections = null;

		if (isEligibleForThirdPartySignIn())
		{
			navDirections = pugpigAuthorisation.loginNavDirection(sessionType, completionHandler);
		}

		return navDirections;
	}

	public NavDirections getVoucherCodeNavDirections()
	{
		// Passes no completion handler, so this route never reaches run.
		return pugpigVoucherAuthorisation.loginNavDirection(PugpigAuthorisation.AuthSessionType.signIn, null);
	}

	/**
	 * Copies the map into the sign-in's dictionary, value first and key second, and completes
	 * through run.
	 */
	public void login(HashMap<String, String> subscriberData)
	{
		Dictionary data = new Dictionary();
		for (String key : subscriberData.keySet())
		{
			data.setObject(subscriberData.get(key), key);
		}

		pugpigAuthorisation.loginWithSubscriberData(data, this);
	}

	public void submitVoucherCodeRequest(HashMap<String, String> subscriberData, IRunnableWith<Pair<Boolean, AuthError>> result)
	{
		Dictionary data = new Dictionary();
		for (String key : subscriberData.keySet())
		{
			data.setObject(subscriberData.get(key), key);
		}

		// The caller learns success as the absence of an error; listeners and analytics are then
		// updated through run.
		pugpigVoucherAuthorisation.loginWithSubscriberData(data, error -> {
			result.run(new Pair<>(error == null, error));
			run(error);
		});
	}

	/**
	 * Listeners receive an empty string rather than null after a logout or after vouchers are
	 * cleared.
	 */
	public void logout()
	{
		App.getAnalytics().trackLogout();

		pugpigAuthorisation.logout();
		callbackAuthChanges("");
	}

	public void clearVouchers()
	{
		pugpigVoucherAuthorisation.logout();
		callbackAuthChanges("");
	}

	/**
	 * Needs a non-empty receipt array from the active store. When nobody is signed in, it returns
	 * register directions whose completion links the receipt after a successful sign-in. When
	 * someone is already signed in, it links at once and returns null. The result is shown as an
	 * alert on the given context.
	 */
	private NavDirections linkSubscription(@NonNull Context context)
	{
		StoreAuthorisation activeStore = activeStore();
		String receipts = (activeStore == null) ? null : activeStore.receipts();

		NavDirections navDirections = null;
		if (TextUtils.isEmpty(receipts) || JSONUtils.parseArray(receipts).length() == 0)
		{
			App.getLog().w("Link subscription failed: no receipt");
		}
		else
		{
			IRunnableWith<Exception> operationCompletionHandler = e -> {
				if (e != null)
				{
					String message = e.getLocalizedMessage();
					AlertUtils.presentAuthErrorAlert(context, (message == null) ? "" : message);
				}
				else
				{
					AlertUtils.presentSuccessAlert(context, R.string.link_subscription_success);
				}
			};

			if (!isAuthorisedByThirdParty())
			{
				navDirections = getLoginNavDirections(PugpigAuthorisation.AuthSessionType.register,  error -> {
					if (error == null && isAuthorisedByThirdParty())
					{
						pugpigAuthorisation.linkTokenAndReceiptWithServer(receipts, operationCompletionHandler);
					}

					run(error);
				});
			}
			else
			{
				pugpigAuthorisation.linkTokenAndReceiptWithServer(receipts, operationCompletionHandler);
			}
		}
		return navDirections;
	}

	private boolean hasRegisterReceiptEndpoint()
	{
		return !TextUtils.isEmpty(pugpigAuthorisation.registerReceiptEndpoint);
	}

	/**
	 * Needs a receipt endpoint, a web login provider, a Google subscription and eligibility; the
	 * last check reads userInfo.
	 */
	public boolean canLinkSubscription()
	{
		return hasRegisterReceiptEndpoint() &&
			pugpigAuthorisationIsWebLoginProvider() &&
			isAuthorisedByGoogleStore() &&
			isEligibleForLinkingReceipt();
	}

	/**
	 * Linking is preferred. When that yields nothing and nobody is signed in with a web login
	 * provider, plain registration is offered. An immediate link also yields null, and the warning
	 * is logged in that case too.
	 */
	public NavDirections getAuthRegisterNavDirections(@Nullable Context context)
	{
		NavDirections registerAction = null;
		if (context != null)
		{
			registerAction = getLinkSubscriptionNavDirections(context);

			if (registerAction == null && !isAuthorisedByThirdParty() &&
				pugpigAuthorisationIsWebLoginProvider())
			{
				registerAction = getLoginNavDirections(PugpigAuthorisation.AuthSessionType.register);
			}
		}
		else
		{
			App.getLog().w("Link subscription failed: no context.");
			return null;
		}

		if (registerAction == null)
		{
			App.getLog().w("Link subscription failed: unlinkable or user already signed in.");
		}

		return registerAction;
	}

	public NavDirections getLinkSubscriptionNavDirections(@Nullable Context context)
	{
		NavDirections linkSubscriptionNavDirections = null;
		if (context != null && canLinkSubscription())
		{
			linkSubscriptionNavDirections = linkSubscription(context);
		}
		else
		{
			App.getLog().w("Link subscription failed: unlinkable or no context");
		}
		return linkSubscriptionNavDirections;
	}

	/**
	 * Iterates the map values, so listeners run in no set order. They must not add or remove
	 * registrations from inside the callback, since that would change the map while it is being
	 * iterated.
	 */
	private void callbackAuthChanges(String message)
	{
		for (IRunnableWith<String> callback : onAuthChanged.values())
		{
			callback.run(message);
		}
	}

	public boolean isGoogleStoreAvailable()
	{
		return (googlePlayAuthorisation != null) && googlePlayAuthorisation.isStoreAvailable();
	}

	public boolean isAmazonStoreAvailable()
	{
		return (amazonAuthorisation != null) && amazonAuthorisation.isStoreAvailable();
	}

	/**
	 * Google wins over Amazon. Returns null when neither is available, unlike
	 * activeStoreAuthorisation, which falls back to a dummy.
	 */
	private StoreAuthorisation activeStore()
	{
		StoreAuthorisation activeStore = null;
		if (isGoogleStoreAvailable())
		{
			activeStore = googlePlayAuthorisation;
		}
		else if (isAmazonStoreAvailable())
		{
			activeStore = amazonAuthorisation;
		}

		return activeStore;
	}

	public String activeStoreName()
	{
		StoreAuthorisation activeStore = activeStore();
		return  (activeStore == null) ? null : activeStore.storeName();
	}

	/**
	 * Needs a configured external purchase URL and a Google store that allows external purchasing.
	 * When present, the eligibility attribute then decides, parsed permissively.
	 */
	public boolean allowExternalPurchaseLink()
	{
		boolean allowExternalLink = false;

		BoltConfig config = App.getConfig();
		if (config.externalLinkPurchaseURL != null)
		{
			if (isGoogleStoreAvailable() && googlePlayAuthorisation.allowsExternalPurchasing())
			{
				allowExternalLink = true;

				String linkSubscriptionEligible = userInfo().get("http://schema.pugpig.com/el_subs_purchase_eligible");
				if (!TextUtils.isEmpty(linkSubscriptionEligible))
				{
					allowExternalLink = BooleanUtils.parsePermissive(linkSubscriptionEligible);
				}
			}
		}

		return allowExternalLink;
	}

	public boolean isEligibleForStoreSubscriptionPurchase() {
		// The store_subs_purchase_eligible attribute decides when present; otherwise purchase is allowed
		// when an upgrade is available or no subscription exists yet.
		boolean eligible;

		// Without a store or configured active plans the answer is false, before any user info is
		// read. Example: a rule of true while not store-subscribed gives true.
		if (!isStoreEnabled() || !hasActiveStoreSubscriptions()) { return false; }
		
		String rule = userInfo().get("http://schema.pugpig.com/store_subs_purchase_eligible");
		if (!TextUtils.isEmpty(rule)) {
			eligible = !isAuthorisedByStore() && BooleanUtils.parsePermissive(rule);
		}
		else
		{
			eligible = isSubscriptionUpgradeAvailable() || (!isAuthorisedByThirdParty() && !isAuthorisedByStore());
		}
		return eligible;
	}

	/**
	 * Anyone not signed in is eligible; a signed-in user depends on the link_receipt_eligible
	 * attribute.
	 */
	public Boolean isEligibleForLinkingReceipt()
	{
		boolean eligibleForLinkingReceipts;

		if (!isAuthorisedByThirdParty()) {
			eligibleForLinkingReceipts = true;
		}
		else
		{
			String eligible = userInfo().get("http://schema.pugpig.com/link_receipt_eligible");
			eligibleForLinkingReceipts = BooleanUtils.parsePermissive(eligible);
		}

		return eligibleForLinkingReceipts;
	}

	public String getPaywallUpgradeMessage()
	{
		String upgradeMessage = userInfo().get("http://schema.pugpig.com/paywall_upgrade_message");

		return upgradeMessage;
	}

	/**
	 * Only Google can report an available upgrade; Amazon always gives false.
	 */
	public boolean isSubscriptionUpgradeAvailable() {
		boolean eligible = false;
		if (isGoogleStoreAvailable())
		{
			String available = userInfo().get("http://schema.pugpig.com/googleplay_subscription_upgrade_available");
			eligible = BooleanUtils.parsePermissive(available);
		}
		return eligible;
	}

	/**
	 * Check the paywall override status of the user.
	 *
	 * @return the paywall override attribute of the user info, or null when absent
	 */
	public String paywallOverride()
	{
		String override;
		override = userInfo().get("http://schema.pugpig.com/paywall_override");
		return override;
	}

	/**
	 * Read only for a Google store subscriber; otherwise null.
	 */
	@Nullable
	private String getStoreSubscriptionLevel()
	{
		String subscriptionLevel = null;
		if (isGoogleStoreAvailable() && isAuthorisedByStore())
		{
			subscriptionLevel = userInfo().get("http://schema.pugpig.com/googleplay_subscribed_level");
		}

		return subscriptionLevel;
	}

	@Nullable
	public BoltConfig.SubscriptionLevelGroup getSubscriptionLevelGroup()
	{
		BoltConfig.SubscriptionLevelGroup subscriptionLevelGroup = null;
		if (isGoogleStoreAvailable())
		{
			subscriptionLevelGroup = App.getConfig().googleSubscriptionLevelGroup;
		}
		else if (isAmazonStoreAvailable())
		{
			subscriptionLevelGroup = App.getConfig().amazonSubscriptionLevelGroup;
		}

		return subscriptionLevelGroup;
	}

	/**
	 * Matches the level name from user info against the group's levels. Null when there is no
	 * group, no level attribute or no match.
	 */
	public BoltConfig.SubscriptionLevel getCurrentlySubscribedLevel()
	{
		BoltConfig.SubscriptionLevel subscriptionLevel = null;
		BoltConfig.SubscriptionLevelGroup subscriptionLevelGroup = getSubscriptionLevelGroup();
		if (subscriptionLevelGroup != null)
		{
			String subscriptionLevelExtra = getStoreSubscriptionLevel();
			if (subscriptionLevelExtra != null)
			{
				subscriptionLevel = subscriptionLevelGroup.subscriptionLevels.stream()
					.filter(level -> subscriptionLevelExtra.equals(level.name))
					.findFirst()
					.orElse(null);
			}
		}

		return subscriptionLevel;
	}

	public boolean isRedirectUrl(Uri uri)
	{
		return pugpigAuthorisation.isRedirectUrl(uri);
	}

	/**
	 * A true result means the redirect was handed to the web login activity and needs no other
	 * handling.
	 */
	public boolean consumedWebAuthRedirectUrl(@NonNull Context context, Uri uri)
	{
		boolean consumed = false;
		if (isRedirectUrl(uri))
		{
			Intent responseHandlerIntent =
				WebLoginProviderManagementActivity.createResponseHandlingIntent(context, uri);
			context.startActivity(responseHandlerIntent);
			consumed = true;
		}

		return consumed;
	}

	/**
	 * When neither store is available the completion never runs.
	 */
	public void updateSubscriptions(Runnable completion)
	{
		if (isGoogleStoreAvailable())
		{
			googlePlayAuthorisation.updateSubscriptions(completion);
		}
		else if (isAmazonStoreAvailable())
		{
			amazonAuthorisation.updateProducts(new HashSet<>(amazonSubscriptionIds), completion);
		}
	}

	public void verifySubscriptions() {
		// The signed-in tokens are verified with their servers and the store asked again; listeners
		// hear each outcome, with the user-facing message of any failure.
		pugpigAuthorisation.verifySubscription(error -> callbackAuthChanges(getUserFacingMessage(error)));
		pugpigVoucherAuthorisation.verifySubscription(error -> callbackAuthChanges(getUserFacingMessage(error)));

		// The store completion is posted to the main thread so listeners run there, as they do for
		// broadcasts, and receive a null message.
		final Handler handler = new Handler(Looper.getMainLooper());
		updateSubscriptions(() -> handler.post(() -> callbackAuthChanges(null)));
	}
}
