package com.altero.pugpigbolt.net.analytics;

import android.content.Context;
import android.net.Uri;

/**
 * A module that can consume some URIs itself; true when it did.
 */
public interface DeeplinkHandler
{
	/**
	 * Returning true stops the dispatcher from asking any later provider.
	 */
	boolean openUri(Context context, Uri uri);
}
