package com.altero.pugpigbolt.ui.webview;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.altero.pugpigbolt.App;

public class WebViewHelper
{
	/** The platform's HTTP user agent ("" when it has none). */
	public static String getDefaultUserAgent()
	{
		String agent = System.getProperty("http.agent");
		return agent != null ? agent : "";
	}

	/** The app's user agent: the platform's, followed by PugpigBolt/{version name}. */
	public static String getUserAgent()
	{
		String agent = getDefaultUserAgent();
		return (agent.isEmpty() ? "" : agent + " ") + "PugpigBolt/" + App.getVersionName();
	}

	/**
	 * The link with the app's id and version added as query parameters (app_id, app_version); null
	 * for null. The result is left unannotated: Kotlin callers pass it on as a non-null Uri.
	 */
	public static Uri injectConfigQueryParamsForUri(@Nullable Uri uri)
	{
		if (uri == null)
		{
			return null;
		}
		return uri.buildUpon()
			.appendQueryParameter("app_id", App.getAppId())
			.appendQueryParameter("app_version", App.getVersionName())
			.build();
	}
}
