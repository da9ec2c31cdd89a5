package com.altero.pugpigbolt.net.analytics;

import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpigbolt.ui.BaseActivity;
import com.google.firebase.messaging.RemoteMessage;

/**
 * A push-notification provider: FCM token and message hooks, identifiers, the permission request,
 * and campaign and deep link data read from payloads.
 */
public interface Push
{
	/** activity may be null. */
	void requestPermission(BaseActivity activity);

	/**
	 * Called from FCM's token callback and from getFCMToken, so the same token can arrive more
	 * than once.
	 */
	void onNewToken(String token);

	void onMessageReceived(RemoteMessage remoteMessage);

	String getPushIdentifier();

	String getPushUserIdentifier();

	/**
	 * Reads the campaign name the open event reports.
	 */
	String getCampaignFromBundle(Bundle bundle);

	Uri getDeeplinkfromBundle(Bundle bundle);

	String retrieveValueFromPayload(RemoteMessage message, String key);
}
