/*
 * createResponseHandlingIntent wraps a redirect Uri as the intent's data, and onCreate hands that
 * same data to PugpigAuthorisation.completeWebLogin and then finishes, without setting any content
 * view of its own.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

// Receives the web login's redirect (see WebLoginProvider), completes the login and closes.
public class WebLoginProviderManagementActivity extends Activity
{
	public static Intent createResponseHandlingIntent(Context context, Uri responseUri)
	{
		Intent intent = new Intent(context, WebLoginProviderManagementActivity.class).setData(responseUri);
		// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
		// Context, such as the application.
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		PugpigAuthorisation.completeWebLogin(getIntent().getData());
		finish();
	}
}
