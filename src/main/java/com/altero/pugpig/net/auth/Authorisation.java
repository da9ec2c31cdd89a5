package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

// A source of entitlement: a third-party auth server or a store.
public abstract class Authorisation
{
	// Sent as "type" in the AuthorisationUpdated broadcast.
	public enum ChangeType { userinfo, access, purchase, subscribe, login }

	public abstract boolean hasPurchasedSubscription();

	public abstract Dictionary userInfo();

	public void setDefaultParams(String defaultParams) { this.defaultParams = defaultParams; }

	/**
	 * Appended as is after the subscriber data in a sign-in query, so it needs its own leading
	 * "&".
	 */
	protected String defaultParams;
}
