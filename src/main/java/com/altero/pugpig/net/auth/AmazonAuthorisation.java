/*
 * Tracks the user's Amazon Appstore entitlements through SDK callbacks. The constructor registers
 * this object as the purchasing listener and asks for user data. A successful answer starts a
 * paged read of purchase updates, and after the last page the non-cancelled receipts replace the
 * known set, go to saveReceipts as a JSON array, and an access change is broadcast. Later
 * purchases are fulfilled, added to the same map and broadcast one by one. Product detail answers
 * are matched to queued completions in request order, and every entitlement or price query reads
 * the receipts and products maps these callbacks keep.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.App;

import org.json.JSONArray;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

/**
 * The Amazon Appstore, over the Appstore SDK. It is available once it has given the user's data;
 * the receipts are then read and broadcast as access with provider "amazon". A receipt is the
 * SDK's Receipt JSON. productIdentifiersByStore: per Amazon marketplace (UserData.getMarketplace(),
 * e.g. "US"), the subscription SKUs offered there.
 */
public class AmazonAuthorisation extends StoreAuthorisation implements PurchasingListener
{
	/**
	 * Never null after the constructor, so the lookup in getActiveSubscriptionIds needs no check.
	 */
	private final LinkedHashMap<String, List<String>> productIdentifiersByStore;
	/**
	 * Product details by SKU, merged from each successful answer and never removed, so titles and
	 * prices survive a later failed request.
	 */
	private final Map<String, Product> products = new HashMap<>();
	// Receipts that are not cancelled, by receipt id; replaced whole when read again.
	private Map<String, Receipt> receipts = new LinkedHashMap<>();
	/**
	 * Holds the receipts gathered across the pages of one read; they reach receipts only when the
	 * last page arrives, so queries never see a half-read set.
	 */
	private Map<String, Receipt> readingReceipts = new LinkedHashMap<>();
	// The store answers product requests in order; each answer runs the oldest completion.
	private final Queue<Runnable> productCompletions = new ArrayDeque<>();
	/**
	 * Null until a successful user data answer; store availability and marketplace filtering both
	 * depend on it.
	 */
	private UserData userData;

	public AmazonAuthorisation(LinkedHashMap<String, List<String>> productIdentifiersByStore)
	{
		this.productIdentifiersByStore = (productIdentifiersByStore == null) ? new LinkedHashMap<>() : productIdentifiersByStore;
		// The listener is registered before any request so the SDK has somewhere to deliver the
		// answers.
		PurchasingService.registerListener(App.getContext(), this);
		PurchasingService.getUserData();
	}

	@Override
	public void onUserDataResponse(UserDataResponse response)
	{
		if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL)
		{
			userData = response.getUserData();
			// A fresh gathering map keeps pages of an earlier read out; passing true asks for the
			// whole purchase history rather than changes since the last call.
			readingReceipts = new LinkedHashMap<>();
			PurchasingService.getPurchaseUpdates(true);
		}
		else
		{
			// userData is left as it was (null at start), so the store stays unavailable and no
			// receipts are read.
			App.getLog().w("Amazon user data: %s", response.getRequestStatus());
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
		if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
		{
			App.getLog().w("Amazon purchase updates: %s", response.getRequestStatus());
			// The known receipts stay unchanged; a later successful user data answer starts a new
			// read from scratch.
			return;
		}

		for (Receipt receipt : response.getReceipts())
		{
			if (!receipt.isCanceled())
			{
				// A receipt id seen twice keeps the later receipt but its first position in the
				// map.
				readingReceipts.put(receipt.getReceiptId(), receipt);
			}
		}

		if (response.hasMore())
		{
			// false continues from the page just read instead of restarting the history.
			PurchasingService.getPurchaseUpdates(false);
		}
		else
		{
			receipts = readingReceipts;
			readingReceipts = new LinkedHashMap<>();
			keepReceipts();
			// No SKU or receipt id, since this reports a whole re-read rather than one purchase.
			broadcast(ChangeType.access, null, null);
		}
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response)
	{
		if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL)
		{
			products.putAll(response.getProductData());
		}
		else
		{
			App.getLog().w("Amazon product data: %s", response.getRequestStatus());
		}

		// Runs on failure too, so a waiting caller is always released; with an empty queue poll
		// gives null and nothing runs.
		Runnable completion = productCompletions.poll();
		if (completion != null)
		{
			completion.run();
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response)
	{
		if (response.getRequestStatus() != PurchaseResponse.RequestStatus.SUCCESSFUL)
		{
			App.getLog().d("Amazon purchase not made: %s", response.getRequestStatus());
			return;
		}

		Receipt receipt = response.getReceipt();
		receipts.put(receipt.getReceiptId(), receipt);
		// The store is told the purchase is delivered before the receipt is saved and broadcast.
		PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
		keepReceipts();
		// Subscription receipts are broadcast as subscribe and every other product type as
		// purchase, with the SKU and receipt id.
		broadcast(receipt.getProductType() == ProductType.SUBSCRIPTION ? ChangeType.subscribe : ChangeType.purchase,
			receipt.getSku(), receipt.getReceiptId());
	}

	/**
	 * Called after every change to receipts; the saved array follows map order.
	 */
	private void keepReceipts()
	{
		JSONArray json = new JSONArray();
		for (Receipt receipt : receipts.values())
		{
			json.put(receipt.toJSON());
		}
		saveReceipts(json);
	}

	@Override
	public void updateProducts(Set<String> productIds) { updateProducts(productIds, null); }

	/**
	 * The completion runs after the product data answer arrives; a null completion is queued as a
	 * no-op so each answer still takes its own entry.
	 */
	public void updateProducts(Set<String> productIds, Runnable completion)
	{
		if (productIds == null || productIds.isEmpty())
		{
			if (completion != null)
			{
				completion.run();
			}
			return;
		}

		// Queued before asking, since the answer may come at once.
		productCompletions.add((completion == null) ? () -> { } : completion);
		PurchasingService.getProductData(productIds);
	}

	@Override
	public void purchaseProduct(Activity activity, String productId) { PurchasingService.purchase(productId); }

	public void subscribe(String productId) { PurchasingService.purchase(productId); }

	/** The given subscription SKUs that the user's marketplace offers (all of them when it is not listed). */
	public List<String> getActiveSubscriptionIds(List<String> subscriptionIds)
	{
		// Example: with the marketplace mapped to [monthly, yearly], the input [monthly, weekly]
		// gives [monthly]; before user data arrives, or for an unlisted marketplace, the input is
		// returned unfiltered.
		List<String> offered = (userData == null) ? null : productIdentifiersByStore.get(userData.getMarketplace());
		List<String> active = new ArrayList<>();
		if (subscriptionIds != null)
		{
			for (String subscriptionId : subscriptionIds)
			{
				if (offered == null || offered.contains(subscriptionId))
				{
					active.add(subscriptionId);
				}
			}
		}
		return active;
	}

	/**
	 * True only after a successful user data answer.
	 */
	@Override
	public boolean isStoreAvailable() { return userData != null; }

	@Override
	public boolean hasPurchasedSubscription() { return subscriptionReceipt() != null; }

	/**
	 * Returns the first subscription receipt in map order, or null when there is none.
	 */
	private Receipt subscriptionReceipt()
	{
		for (Receipt receipt : receipts.values())
		{
			if (receipt.getProductType() == ProductType.SUBSCRIPTION)
			{
				return receipt;
			}
		}
		return null;
	}

	/**
	 * Null rather than an empty list when no non-subscription receipt is held.
	 */
	@Override
	public List<String> allowedIssues()
	{
		List<String> issues = new ArrayList<>();
		for (Receipt receipt : receipts.values())
		{
			if (receipt.getProductType() != ProductType.SUBSCRIPTION)
			{
				issues.add(receipt.getSku());
			}
		}
		return issues.isEmpty() ? null : issues;
	}

	@Override
	public boolean hasPurchasedProductIdentifier(String productId)
	{
		for (Receipt receipt : receipts.values())
		{
			// The term SKU is compared with Objects.equals so a receipt without one just fails to
			// match.
			if (receipt.getSku().equals(productId) || Objects.equals(productId, receipt.getTermSku()))
			{
				return true;
			}
		}
		return false;
	}

	/** The title of the subscribed product, or null without a subscription. */
	@Override
	public String subscriptionMessage()
	{
		Receipt receipt = subscriptionReceipt();
		if (receipt == null)
		{
			return null;
		}
		// Falls back to the SKU when product details have not been loaded.
		Product product = products.get(receipt.getSku());
		return (product != null) ? product.getTitle() : receipt.getSku();
	}

	@Override
	public String productPrice(String productId)
	{
		// Null for a product whose details have not been loaded yet.
		return products.containsKey(productId) ? products.get(productId).getPrice() : null;
	}

	@Override
	public String storeName() { return "amazon"; }

	/** The store gives no user attributes. */
	@Override
	public Dictionary userInfo() { return new Dictionary(); }
}
