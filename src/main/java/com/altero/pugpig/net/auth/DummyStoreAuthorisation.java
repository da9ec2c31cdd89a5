/*
 * Lets callers use the store interface with no store configured: every query answers false, null
 * or an empty value, and requests do nothing.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;

import com.altero.pugpig.util.Dictionary;

import java.util.List;
import java.util.Set;

/**
 * The store when none is configured for the platform: never available, nothing bought.
 */
public class DummyStoreAuthorisation extends StoreAuthorisation
{
	@Override public boolean isStoreAvailable() { return false; }

	@Override public boolean hasPurchasedSubscription() { return false; }

	/**
	 * Null, not an empty list, means no issues, as with the real stores.
	 */
	@Override public List<String> allowedIssues() { return null; }

	@Override public String subscriptionMessage() { return null; }

	@Override public String storeName() { return "none"; }

	@Override public boolean hasPurchasedProductIdentifier(String productId) { return false; }

	@Override public String productPrice(String productId) { return null; }

	/**
	 * No request is made, so no details or prices ever appear.
	 */
	@Override public void updateProducts(Set<String> productIds) { }

	@Override public void purchaseProduct(Activity activity, String productId) { }

	@Override public Dictionary userInfo() { return new Dictionary(); }
}
