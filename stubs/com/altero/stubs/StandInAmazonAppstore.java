// STAND-IN for the Amazon Appstore's purchasing service on a device (what the Appstore SDK's
// PurchasingService talks to). This Robolectric shadow of PurchasingService answers the listener
// at once on the caller's thread. It answers unpaid: a user in marketplace "US" with no products
// and no receipts; every purchase fails. Registered for all runs in
// src/test/resources/robolectric.properties (shadows=...).
package com.altero.stubs;

import android.content.Context;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

@Implements(value = PurchasingService.class, isInAndroidSdk = false)
public class StandInAmazonAppstore
{
	private static final UserData user = new UserDataBuilder().setUserId("stand-in-user").setMarketplace("US").build();
	private static PurchasingListener listener;

	@Implementation
	protected static void registerListener(Context context, PurchasingListener purchasingListener)
	{
		listener = purchasingListener;
	}

	@Implementation
	protected static RequestId getUserData()
	{
		RequestId requestId = new RequestId();
		listener.onUserDataResponse(new UserDataResponseBuilder().setRequestId(requestId)
			.setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(user).build());
		return requestId;
	}

	@Implementation
	protected static RequestId getProductData(Set<String> skus)
	{
		RequestId requestId = new RequestId();
		listener.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(requestId)
			.setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).setProductData(new HashMap<>()).setUnavailableSkus(skus).build());
		return requestId;
	}

	@Implementation
	protected static RequestId getPurchaseUpdates(boolean reset)
	{
		RequestId requestId = new RequestId();
		listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(requestId)
			.setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user)
			.setReceipts(new ArrayList<>()).setHasMore(false).build());
		return requestId;
	}

	@Implementation
	protected static RequestId purchase(String sku)
	{
		RequestId requestId = new RequestId();
		listener.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(requestId)
			.setRequestStatus(PurchaseResponse.RequestStatus.FAILED).setUserData(user).build());
		return requestId;
	}

	/**
	 * This body is empty, while the Appstore SDK reports the fulfillment result to the Appstore.
	 * Nothing is recorded here, so a test cannot check it afterwards.
	 */
	@Implementation
	protected static void notifyFulfillment(String receiptId, FulfillmentResult result)
	{
	}
}
