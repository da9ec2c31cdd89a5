package com.altero.pugpigbolt.net.paywall;

import com.altero.pugpigbolt.domain.BoltConfig;

// A metered paywall: a number of free articles before the paywall applies.
public class MeteredPaywallManager extends PaywallManager
{
	/**
	 * App builds this when the configured paywall type is metered.
	 */
	public MeteredPaywallManager(BoltConfig.Paywall paywall)
	{
	}
}
