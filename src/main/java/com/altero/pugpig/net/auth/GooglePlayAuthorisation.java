/*
 * Keeps the user's Google Play entitlements and runs purchases through a BillingClient that
 * reports to this object. On a successful connection, and on updateSubscriptions, refresh chains
 * three asynchronous reads: subscription product details, then subscription purchases, then
 * one-time purchases. Only when both purchase reads succeed does it replace the purchases list and
 * save the receipts, but an access change is broadcast either way. Purchase screens report back
 * through onPurchasesUpdated, which merges new purchases by token, saves them and broadcasts each
 * product. The products map filled by every details query feeds subscription detection, prices,
 * offers and purchase launches, and a launch fetches a missing product before opening Play's
 * screen.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.IRunnableWith;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The Google Play store, over Play Billing. Subscriptions (the configured products) are bought by
 * base plan, as "productId:basePlanId"; single products (issues) by product id. Purchases are read
 * on connection and on updateSubscriptions. A receipt is a purchase's Play JSON plus its "signature".
 */
public class GooglePlayAuthorisation extends StoreAuthorisation implements PurchasesUpdatedListener
{
	/** A subscription product and one of its base plans, written "productId:basePlanId". */
	public static class Subscription
	{
		private final String productId;
		private final String basePlanId;

		private Subscription(String productId, String basePlanId)
		{
			this.productId = productId;
			this.basePlanId = basePlanId;
		}

		/** Null unless the text is a product id and a base plan id joined by ":". */
		public static Subscription parse(String combinedProductId)
		{
			// Example: "news:monthly" gives product "news" and plan "monthly"; "a:b:c" splits at
			// the first colon into "a" and "b:c"; null, "news", ":monthly" and "news:" all give
			// null.
			int separator = (combinedProductId == null) ? -1 : combinedProductId.indexOf(':');
			if (separator <= 0 || separator == combinedProductId.length() - 1)
			{
				return null;
			}
			return new Subscription(combinedProductId.substring(0, separator), combinedProductId.substring(separator + 1));
		}

		public String getProductId() { return productId; }

		public String getBasePlanId() { return basePlanId; }
	}

	/**
	 * Product ids of the subscription products, queried on each refresh and counted as
	 * subscriptions even before their details are known.
	 */
	private final List<String> subscriptionIds;
	private final BillingClient billingClient;
	/**
	 * Written by details callbacks and read by the public queries; entries are added or replaced,
	 * never removed.
	 */
	private final Map<String, ProductDetails> products = new ConcurrentHashMap<>();
	// The purchased (not pending) purchases, replaced whole on each change.
	private volatile List<Purchase> purchases = new ArrayList<>();

	// storeBaseUrl is not used: receipts reach the server through PugpigAuthorisation's postback.
	public GooglePlayAuthorisation(URL storeBaseUrl, List<String> subscriptionIds)
	{
		// An empty list makes queryProducts skip the subscription details request.
		this.subscriptionIds = (subscriptionIds == null) ? new ArrayList<>() : subscriptionIds;
		// Pending purchases are enabled for one-time products, but they stay out of purchases
		// until their state is PURCHASED.
		billingClient = BillingClient.newBuilder(App.getContext())
			.setListener(this)
			.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
			.build();

		// The connection is asynchronous: until setup ends OK isReady is false and the store
		// reports unavailable, a failed setup triggers no refresh, and a disconnect is only
		// logged.
		billingClient.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingSetupFinished(@NonNull BillingResult result)
			{
				App.getLog().d("Google Play billing setup: %d %s", result.getResponseCode(), result.getDebugMessage());
				if (result.getResponseCode() == BillingResponseCode.OK)
				{
					refresh(null);
				}
			}

			@Override
			public void onBillingServiceDisconnected() { App.getLog().w("Google Play billing disconnected"); }
		});
	}

	/** Reads the subscription products, then the purchases; a failed read keeps what was known. */
	private void refresh(Runnable completion)
	{
		// Each read starts in the previous one's callback, so subscription details are in products
		// before the purchases are read.
		queryProducts(subscriptionIds, ProductType.SUBS, () ->
			queryPurchases(ProductType.SUBS, subscriptions ->
				queryPurchases(ProductType.INAPP, singles -> {
					// A null list means that read failed; the old purchases are then kept, so a
					// failed read does not remove access.
					if (subscriptions != null && singles != null)
					{
						List<Purchase> read = new ArrayList<>(subscriptions);
						read.addAll(singles);
						purchases = read;
						keepReceipts();
					}
					// The broadcast and completion happen even when a read failed.
					broadcast(ChangeType.access, null, null);
					run(completion);
				})));
	}

	private void queryProducts(Collection<String> productIds, String productType, Runnable completion)
	{
		List<QueryProductDetailsParams.Product> list = new ArrayList<>();
		productIds.forEach(id -> list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(productType).build()));
		if (list.isEmpty()) // Play refuses an empty list
		{
			run(completion);
			return;
		}

		// A failed query records nothing but still runs the completion, so a refresh or launch
		// chain always continues; found details are merged into the map.
		billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(list).build(), (result, found) -> {
			if (result.getResponseCode() == BillingResponseCode.OK)
			{
				found.forEach(details -> products.put(details.getProductId(), details));
			}
			run(completion);
		});
	}

	/**
	 * Tolerates a null completion so callers can pass null.
	 */
	private static void run(Runnable completion)
	{
		if (completion != null) { completion.run(); }
	}

	/** Gives the purchased purchases of a product type, or null when the store cannot say. */
	private void queryPurchases(String productType, IRunnableWith<List<Purchase>> completion)
	{
		billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(), (result, found) -> {
			if (result.getResponseCode() != BillingResponseCode.OK)
			{
				App.getLog().w("Google Play purchases not read: %d %s", result.getResponseCode(), result.getDebugMessage());
				// Null, unlike an empty list, tells the caller the store could not say.
				completion.run(null);
				return;
			}

			List<Purchase> purchased = new ArrayList<>();
			for (Purchase purchase : found)
			{
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
				{
					// The acknowledgement is sent without waiting, and the purchase is counted
					// whatever its answer.
					acknowledge(purchase);
					purchased.add(purchase);
				}
			}
			completion.run(purchased);
		});
	}

	// Play refunds a purchase that is not acknowledged within three days.
	private void acknowledge(Purchase purchase)
	{
		// An already acknowledged purchase is skipped; the answer is only logged, so a purchase
		// still unacknowledged is sent again the next time it is read.
		if (!purchase.isAcknowledged())
		{
			billingClient.acknowledgePurchase(
				AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
				result -> App.getLog().d("Google Play acknowledged %s: %d", purchase.getOrderId(), result.getResponseCode()));
		}
	}

	/** A purchase screen's outcome: each product bought is broadcast as purchase or subscribe. */
	@Override
	public void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> updated)
	{
		// A cancelled or failed screen, or a null list, changes nothing.
		if (result.getResponseCode() != BillingResponseCode.OK || updated == null)
		{
			App.getLog().d("Google Play purchase not made: %d %s", result.getResponseCode(), result.getDebugMessage());
			return;
		}

		// The copy is edited and then swapped in whole, so readers never iterate a list that is
		// changing.
		List<Purchase> kept = new ArrayList<>(purchases);
		List<Purchase> made = new ArrayList<>();
		for (Purchase purchase : updated)
		{
			if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
			{
				acknowledge(purchase);
				// A purchase reported again replaces its older copy with the same token instead of
				// being listed twice.
				kept.removeIf(old -> old.getPurchaseToken().equals(purchase.getPurchaseToken()));
				kept.add(purchase);
				made.add(purchase);
			}
		}
		purchases = kept;
		keepReceipts();

		for (Purchase purchase : made)
		{
			for (String productId : purchase.getProducts())
			{
				// One broadcast per product id, with the order id, so a purchase covering two
				// products gives two broadcasts.
				broadcast(isSubscription(productId) ? ChangeType.subscribe : ChangeType.purchase, productId, purchase.getOrderId());
			}
		}
	}

	private boolean isSubscription(String productId)
	{
		ProductDetails details = products.get(productId);
		// A product that is neither configured nor known as SUBS counts as a single purchase.
		return subscriptionIds.contains(productId) || (details != null && ProductType.SUBS.equals(details.getProductType()));
	}

	/**
	 * Lists the product ids of every purchase that fall on the requested side; the same id appears
	 * twice if two purchases hold it.
	 */
	private List<String> purchasedProductIds(boolean subscriptions)
	{
		List<String> productIds = new ArrayList<>();
		for (Purchase purchase : purchases)
		{
			for (String productId : purchase.getProducts())
			{
				if (isSubscription(productId) == subscriptions)
				{
					productIds.add(productId);
				}
			}
		}
		return productIds;
	}

	private void keepReceipts()
	{
		JSONArray receipts = new JSONArray();
		for (Purchase purchase : purchases)
		{
			try
			{
				// The receipt is Play's original JSON with the signature added; a purchase whose
				// JSON cannot be read is logged and left out while the others are still saved.
				receipts.put(new JSONObject(purchase.getOriginalJson()).put("signature", purchase.getSignature()));
			}
			catch (JSONException e)
			{
				App.getLog().w("Google Play receipt unreadable: %s", e.getMessage());
			}
		}
		saveReceipts(receipts);
	}

	// The offer sold for a base plan: a special offer (introductory prices) if Play gives one, else the plan itself.
	private static SubscriptionOfferDetails offer(ProductDetails details, String basePlanId)
	{
		// Example: for plan "monthly" with a plain plan offer (no offer id) and a "trial" offer,
		// "trial" is returned; with only plain offers the first one is; with no match the result
		// is null.
		SubscriptionOfferDetails basePlan = null;
		List<SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
		for (SubscriptionOfferDetails offer : (offers == null) ? Collections.<SubscriptionOfferDetails>emptyList() : offers)
		{
			if (basePlanId.equals(offer.getBasePlanId()))
			{
				if (offer.getOfferId() != null)
				{
					return offer;
				}
				basePlan = (basePlan == null) ? offer : basePlan;
			}
		}
		return basePlan;
	}

	/** The introductory phase (or null) and the base phase of a base plan's offer; null for an unknown plan. */
	public Pair<PricingPhase, PricingPhase> getSubscriptionPricingPhasesForBasePlan(String basePlanId)
	{
		// The first product in map order whose matching offer has pricing phases decides the
		// answer.
		for (ProductDetails details : products.values())
		{
			SubscriptionOfferDetails offer = offer(details, basePlanId);
			List<PricingPhase> phases = (offer == null) ? Collections.emptyList() : offer.getPricingPhases().getPricingPhaseList();
			if (!phases.isEmpty())
			{
				// Example: phases [free trial, monthly] give (free trial, monthly); a single phase
				// [monthly] gives (null, monthly).
				return new Pair<>(phases.size() > 1 ? phases.get(0) : null, phases.get(phases.size() - 1));
			}
		}
		return null;
	}

	/** "productId:basePlanId" for each active base plan that a subscription product offers. */
	public List<String> getActiveSubscriptionIds(List<String> activeBasePlans)
	{
		List<String> ids = new ArrayList<>();
		// Example: plans ["monthly", "annual"] with product "news" offering only monthly give
		// ["news:monthly"]; the break keeps one product per plan.
		for (String basePlanId : (activeBasePlans == null) ? Collections.<String>emptyList() : activeBasePlans)
		{
			for (ProductDetails details : products.values())
			{
				if (offer(details, basePlanId) != null)
				{
					ids.add(details.getProductId() + ":" + basePlanId);
					break;
				}
			}
		}
		return ids;
	}

	// A product's price from its one-time offer, else a subscription's base price (last phase of its first offer).
	private <T> T price(String productId, Function<ProductDetails.OneTimePurchaseOfferDetails, T> single, Function<PricingPhase, T> recurring, T none)
	{
		// One-time details win; otherwise the last phase of the first offer is used, which is the
		// recurring price after any introductory phase.
		ProductDetails details = (productId == null) ? null : products.get(productId);
		List<SubscriptionOfferDetails> offers = (details == null) ? null : details.getSubscriptionOfferDetails();
		List<PricingPhase> phases = (offers == null || offers.isEmpty()) ? null : offers.get(0).getPricingPhases().getPricingPhaseList();
		if (details != null && details.getOneTimePurchaseOfferDetails() != null)
		{
			return single.apply(details.getOneTimePurchaseOfferDetails());
		}
		return (phases == null || phases.isEmpty()) ? none : recurring.apply(phases.get(phases.size() - 1));
	}

	@Override
	public String productPrice(String productId)
	{
		// Null for a product whose details are unknown.
		return price(productId, offer -> offer.getFormattedPrice(), phase -> phase.getFormattedPrice(), null);
	}

	public String priceCurrency(String productId)
	{
		// An empty string for a product whose details are unknown.
		return price(productId, offer -> offer.getPriceCurrencyCode(), phase -> phase.getPriceCurrencyCode(), "");
	}

	public double priceValue(String productId)
	{
		// Micros are divided by a million, e.g. 4990000 becomes 4.99; 0.0 for an unknown product.
		return price(productId, offer -> offer.getPriceAmountMicros() / 1e6, phase -> phase.getPriceAmountMicros() / 1e6, 0.0);
	}

	/** Whether Play lets this app send users to an outside purchase page (its external offers). */
	public boolean allowsExternalPurchasing()
	{
		// The feature is checked only on a connected client, since isReady is tested first.
		return billingClient.isReady() &&
			billingClient.isFeatureSupported(BillingClient.FeatureType.EXTERNAL_OFFER).getResponseCode() == BillingResponseCode.OK;
	}

	/**
	 * Re-reads details and purchases; the completion runs after the access broadcast.
	 */
	public void updateSubscriptions(Runnable completion) { refresh(completion); }

	/**
	 * Details are fetched as one-time products, with no completion.
	 */
	@Override
	public void updateProducts(Set<String> productIds) { queryProducts(productIds, ProductType.INAPP, null); }

	@Override
	public void purchaseProduct(Activity activity, String productId)
	{
		// One-time products have no base plan, so no offer token is set.
		launch(activity, productId, null, ProductType.INAPP);
	}

	public void subscribe(Activity activity, String combinedProductId)
	{
		// A malformed id is logged and ignored, and no purchase screen opens.
		Subscription subscription = Subscription.parse(combinedProductId);
		if (subscription == null)
		{
			App.getLog().w("Google Play: %s is not productId:basePlanId", combinedProductId);
			return;
		}
		launch(activity, subscription.getProductId(), subscription.getBasePlanId(), ProductType.SUBS);
	}

	/** Opens Play's purchase screen (a subscription's with its base plan's offer) once the product is known. */
	private void launch(Activity activity, String productId, String basePlanId, String productType)
	{
		// Posted to the main looper so the flow always starts on the main thread, whichever thread
		// runs open.
		Runnable open = () -> new Handler(Looper.getMainLooper()).post(() -> {
			ProductDetails details = products.get(productId);
			SubscriptionOfferDetails offer = (details == null || basePlanId == null) ? null : offer(details, basePlanId);
			// A subscription needs an offer for its base plan; a one-time product only needs its
			// details.
			if (details == null || (basePlanId != null && offer == null))
			{
				App.getLog().w("Google Play purchase of %s not started: not in the store", (basePlanId == null) ? productId : productId + ":" + basePlanId);
				return;
			}

			BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
			if (offer != null)
			{
				params.setOfferToken(offer.getOfferToken());
			}
			BillingResult result = billingClient.launchBillingFlow(activity,
				BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(params.build())).build());
			App.getLog().d("Google Play purchase of %s started: %d", productId, result.getResponseCode());
		});

		// A missing product is fetched once first; if it is still unknown afterwards, open logs it
		// and stops.
		if (products.containsKey(productId))
		{
			open.run();
		}
		else
		{
			queryProducts(Collections.singletonList(productId), productType, open);
		}
	}

	/**
	 * True only while the billing client is connected.
	 */
	@Override
	public boolean isStoreAvailable() { return billingClient.isReady(); }

	@Override
	public boolean hasPurchasedSubscription() { return !purchasedProductIds(true).isEmpty(); }

	@Override
	public List<String> allowedIssues()
	{
		List<String> issues = purchasedProductIds(false);
		return issues.isEmpty() ? null : issues;
	}

	@Override
	public boolean hasPurchasedProductIdentifier(String productId)
	{
		// Matches any product of any purchase, subscription or single, by its plain product id
		// rather than "productId:basePlanId".
		return purchases.stream().anyMatch(purchase -> purchase.getProducts().contains(productId));
	}

	/** The name of the subscribed product, or null without a subscription. */
	@Override
	public String subscriptionMessage()
	{
		// The first subscribed product in purchase order is used; without details its id is
		// returned, and null when nothing is subscribed.
		List<String> subscribed = purchasedProductIds(true);
		String productId = subscribed.isEmpty() ? null : subscribed.get(0);
		ProductDetails details = (productId == null) ? null : products.get(productId);
		return (details == null) ? productId : details.getName();
	}

	@Override
	public String storeName() { return "googleplay"; }

	/** The store gives no user attributes. */
	@Override
	public Dictionary userInfo() { return new Dictionary(); }
}
