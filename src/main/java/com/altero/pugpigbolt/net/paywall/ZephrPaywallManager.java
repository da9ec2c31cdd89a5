package com.altero.pugpigbolt.net.paywall;

import com.altero.pugpigbolt.domain.ZephrPaywallParameters;

// A paywall whose decisions come from Zephr.
public class ZephrPaywallManager extends PaywallManager
{
	/**
	 * App builds this with the Zephr parameters from its config.
	 */
	public ZephrPaywallManager(ZephrPaywallParameters parameters)
	{
	}
}
