package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;

import org.json.JSONArray;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

/**
 * An in-app purchase store: its products and prices, what the user has bought there, and the
 * receipts, kept as a JSON array in "<storeName>-receipts.json" of the app's files directory.
 * Changes are broadcast as AuthorisationUpdated with "provider" (the store name), "type",
 * "identifier" (a product id) and "extra" (a transaction id).
 */
public abstract class StoreAuthorisation extends Authorisation
{
	/**
	 * True when this store can be used for purchases on this device.
	 */
	public abstract boolean isStoreAvailable();

	/** The single products (issues) bought, or null when there are none. */
	public abstract List<String> allowedIssues();

	/** A line about the active subscription, or null. */
	public abstract String subscriptionMessage();

	/** The store's name, also its key in FeedReference.storeIdentifiers. */
	public abstract String storeName();

	public abstract boolean hasPurchasedProductIdentifier(String productId);

	/** The product's price as the store formats it, or null when the store has not given it. */
	public abstract String productPrice(String productId);

	/** Asks the store for these single products, so their prices are known. */
	public abstract void updateProducts(Set<String> productIds);

	/** Starts the store's purchase of a single product. */
	public abstract void purchaseProduct(Activity activity, String productId);

	/**
	 * One file per store, named from storeName(), so two stores never share a receipts file.
	 */
	public File getReceiptsFile()
	{
		return App.getInternalFilesDir(storeName() + "-receipts.json");
	}

	/** The kept receipts as a JSON array string, or null before any were kept. */
	public String receipts()
	{
		File file = getReceiptsFile();
		try
		{
			// Read as UTF-8, the same charset saveReceipts writes with. A missing file gives null,
			// not an empty array.
			return (file != null && file.exists()) ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
		}
		catch (IOException e)
		{
			// A read failure is logged and then treated as if no receipts were kept.
			App.getLog().w("%s receipts unreadable: %s", storeName(), e.getMessage());
			return null;
		}
	}

	/**
	 * Replaces the whole file with the array. A write failure is only logged and never rethrown.
	 */
	protected void saveReceipts(JSONArray receipts)
	{
		try
		{
			Files.write(getReceiptsFile().toPath(), receipts.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			App.getLog().w("%s receipts not saved: %s", storeName(), e.getMessage());
		}
	}

	/**
	 * Sent through LocalBroadcastManager, so only this app's receivers see it. The identifier and
	 * extra may be null.
	 */
	protected void broadcast(ChangeType type, String identifier, String extra)
	{
		Bundle bundle = new Bundle();
		bundle.putString("provider", storeName());
		bundle.putSerializable("type", type);
		bundle.putString("identifier", identifier);
		bundle.putString("extra", extra);
		AppBroadcastReceiver.sendBroadcast(LocalBroadcastManager.getInstance(App.getContext()),
			AppBroadcastReceiver.Action.AuthorisationUpdated, bundle);
	}
}
