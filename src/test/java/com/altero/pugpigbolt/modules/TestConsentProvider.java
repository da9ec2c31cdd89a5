/*
 * A consent provider that always reports consent as required and exposes the config entry it was
 * built from, so tests can check which entry App passed.
 */
package com.altero.pugpigbolt.modules;

import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.consent.ConsentProvider;

/**
 * Test-only consent module: consent is still required.
 */
public class TestConsentProvider extends ConsentProvider
{
	public TestConsentProvider(BoltConfig.ThirdPartyAnalyticsConfig config)
	{
		super(config);
	}

	public BoltConfig.ThirdPartyAnalyticsConfig entry()
	{
		return config;
	}

	@Override
	public Status getConsentStatus()
	{
		return Status.required;
	}
}
