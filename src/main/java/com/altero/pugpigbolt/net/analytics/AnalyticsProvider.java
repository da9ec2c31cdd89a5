package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

import com.altero.pugpigbolt.domain.BoltConfig;

import java.util.List;
import java.util.Map;

/**
 * Base of an analytics back-end module. Modules live in com.altero.pugpigbolt.modules and App
 * builds them by name with (their config entry, shouldLogAnalytics).
 */
public abstract class AnalyticsProvider
{
	protected final BoltConfig.ThirdPartyAnalyticsConfig config;
	protected final boolean shouldLogAnalytics;

	/**
	 * App calls this signature by name, so modules must keep a public constructor taking exactly
	 * these two.
	 */
	public AnalyticsProvider(BoltConfig.ThirdPartyAnalyticsConfig config, boolean shouldLogAnalytics)
	{
		this.config = config;
		this.shouldLogAnalytics = shouldLogAnalytics;
	}

	/**
	 * type names what happened, category the area it happened in, and action the key in
	 * parameters of the event's main value (or null). Parameter keys are schema URIs.
	 */
	public abstract void sendEvent(String type, String category, String action, Map<String, String> parameters);

	/**
	 * name is the screen name; parameters are keyed by schema URI.
	 */
	public abstract void setScreen(Activity activity, String name, Map<String, String> parameters);

	public abstract void setEnabled(boolean enabled);

	/**
	 * The dispatcher always passes an empty tag map; user info keys are schema URIs.
	 */
	public abstract void setUserInfo(Map<String, String> userTrackInfo, Map<String, List<String>> customTags);
}
