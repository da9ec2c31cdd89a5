// STAND-IN for the Google Play billing service on a device. This Robolectric shadow of
// BillingClient.Builder (registered in src/test/resources/robolectric.properties) makes build()
// return a client over an in-memory store, answering at once on the caller's thread. It answers
// unpaid: no products and no purchases until a test's own call adds them; a purchase screen asked
// for is recorded and reported as cancelled. Requests are read through Play Billing 7.1.1's public
// but obfuscated accessors (zza, zzb, zzh).
package com.altero.stubs;

import android.app.Activity;

import com.android.billingclient.api.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(value = BillingClient.Builder.class, isInAndroidSdk = false)
public class StandInPlayBilling
{
	@RealObject
	private BillingClient.Builder builder;
	private PurchasesUpdatedListener listener;

	@Implementation
	protected BillingClient.Builder setListener(PurchasesUpdatedListener listener)
	{
		this.listener = listener;
		return builder;
	}

	@Implementation
	protected BillingClient build()
	{
		return new Client(listener);
	}

	// The store: product JSON (Play's own form) by product id, purchases, opened purchase screens
	private static final Map<String, JSONObject> products = new LinkedHashMap<>();
	private static final Map<Purchase, String> purchases = new LinkedHashMap<>();
	private static final List<String> launchedProductIds = new ArrayList<>();
	private static int count;

	public static void reset()
	{
		products.clear();
		purchases.clear();
		launchedProductIds.clear();
	}

	/** Adds a single (in-app) product in US dollars. */
	public static void addProduct(String productId, String formattedPrice, long priceMicros) throws JSONException
	{
		products.put(productId, product(productId, "inapp").put("oneTimePurchaseOfferDetails", new JSONObject()
			.put("formattedPrice", formattedPrice).put("priceAmountMicros", priceMicros)
			.put("priceCurrencyCode", "USD").put("offerIdToken", "offer-" + productId)));
	}

	/** Adds an offer (offerId null: the base plan itself) with its pricing phases to a subscription product. */
	public static void addSubscription(String productId, String basePlanId, String offerId, JSONObject... phases) throws JSONException
	{
		JSONObject product = products.get(productId);
		if (product == null)
		{
			product = product(productId, "subs").put("subscriptionOfferDetails", new JSONArray());
			products.put(productId, product);
		}
		product.getJSONArray("subscriptionOfferDetails").put(new JSONObject()
			.put("basePlanId", basePlanId).put("offerId", offerId)
			.put("offerIdToken", "offer-" + productId + "-" + basePlanId + "-" + offerId)
			.put("pricingPhases", new JSONArray(List.of(phases))).put("offerTags", new JSONArray()));
	}

	/** A pricing phase; recurrenceMode and the cycle count as ProductDetails.RecurrenceMode has them. */
	public static JSONObject phase(String billingPeriod, String formattedPrice, long priceMicros, int recurrenceMode, int billingCycleCount) throws JSONException
	{
		return new JSONObject().put("billingPeriod", billingPeriod).put("formattedPrice", formattedPrice)
			.put("priceAmountMicros", priceMicros).put("priceCurrencyCode", "USD")
			.put("recurrenceMode", recurrenceMode).put("billingCycleCount", billingCycleCount);
	}

	/** Adds a purchase of an added product, as bought and paid but not yet acknowledged. */
	public static void addPurchase(String productId) throws JSONException
	{
		String type = products.containsKey(productId) ? products.get(productId).getString("type") : "inapp";
		count++;
		JSONObject json = new JSONObject().put("orderId", "GPA.stand-in-" + count).put("productId", productId)
			.put("purchaseState", 0).put("purchaseToken", "stand-in-token-" + count).put("acknowledged", false);
		purchases.put(new Purchase(json.toString(), "stand-in-signature"), type);
	}

	/** The products whose purchase screen was asked for, in order. */
	public static List<String> launchedProductIds()
	{
		return new ArrayList<>(launchedProductIds);
	}

	private static JSONObject product(String productId, String type) throws JSONException
	{
		return new JSONObject().put("productId", productId).put("type", type).put("name", productId);
	}

	// ProductDetails is only made by the library, from this JSON.
	private static ProductDetails details(JSONObject json)
	{
		try
		{
			Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
			constructor.setAccessible(true);
			return constructor.newInstance(json.toString());
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static BillingResult result(int responseCode)
	{
		return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage("stand-in").build();
	}

	private static class Client extends BillingClient
	{
		private final PurchasesUpdatedListener listener;
		private boolean ready;

		Client(PurchasesUpdatedListener listener)
		{
			this.listener = listener;
		}

		@Override
		public void startConnection(BillingClientStateListener stateListener)
		{
			ready = true;
			stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
		}

		@Override public void endConnection() { ready = false; }
		@Override public boolean isReady() { return ready; }
		@Override public int getConnectionState() { return ready ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED; }

		@Override
		public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener)
		{
			List<ProductDetails> found = new ArrayList<>();
			for (Object asked : params.zza())
			{
				QueryProductDetailsParams.Product product = (QueryProductDetailsParams.Product) asked;
				JSONObject json = products.get(product.zza());
				if (json != null && json.optString("type").equals(product.zzb()))
				{
					found.add(details(json));
				}
			}
			responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), found);
		}

		@Override
		public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener)
		{
			queryPurchasesAsync(params.zza(), responseListener);
		}

		@Override
		public void queryPurchasesAsync(String productType, PurchasesResponseListener responseListener)
		{
			List<Purchase> found = new ArrayList<>();
			purchases.forEach((purchase, type) -> { if (type.equals(productType)) found.add(purchase); });
			responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), found);
		}

		@Override
		public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
		{
			for (Object asked : params.zzh())
			{
				launchedProductIds.add(((BillingFlowParams.ProductDetailsParams) asked).zza().getProductId());
			}
			listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
			return result(BillingResponseCode.OK);
		}

		@Override
		public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener)
		{
			// This only answers OK. The purchase's JSON keeps "acknowledged": false, so later
			// queries still show it unacknowledged. Play marks an acknowledged purchase as
			// acknowledged in later queries.
			responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
		}

		// Nothing else is offered by this store: the rest answers "not supported" or never.
		@Override public BillingResult isFeatureSupported(String feature) { return result(BillingResponseCode.FEATURE_NOT_SUPPORTED); }
		@Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { return result(BillingResponseCode.FEATURE_NOT_SUPPORTED); }
		@Override public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { return result(BillingResponseCode.FEATURE_NOT_SUPPORTED); }
		@Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { return result(BillingResponseCode.FEATURE_NOT_SUPPORTED); }
		@Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { }
		@Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) { }
		@Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) { }
		@Override public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) { }
		@Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) { }
		@Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) { }
		@Override public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) { }
		@Override public void queryPurchaseHistoryAsync(String productType, PurchaseHistoryResponseListener l) { }
		@Override public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) { }
	}
}
