package com.altero.pugpigbolt.net.consent;

import com.altero.pugpigbolt.domain.BoltConfig;

/**
 * Base of a consent-management module, built by App from the config's consentProvider name with
 * the config entry that named a consent platform. Its status gates ad loading; once consent
 * changes to obtained, the module calls App.INSTANCE.loadAdProviderIfNeeded().
 */
public abstract class ConsentProvider
{
	public enum Status
	{
		obtained,
		not_required,
		required,
		unknown
	}

	/**
	 * The config entry that named the consent platform.
	 */
	protected final BoltConfig.ThirdPartyAnalyticsConfig config;

	public ConsentProvider(BoltConfig.ThirdPartyAnalyticsConfig config)
	{
		this.config = config;
	}

	/**
	 * Read to decide whether ads may load.
	 */
	public abstract Status getConsentStatus();
}
