/*
 * A PaywallManager subclass whose constructor takes a BoltConfig.Paywall.
 */
package com.altero.pugpigbolt.net.paywall;

import com.altero.pugpigbolt.domain.BoltConfig;

public class StandardPaywallManager extends PaywallManager
{
	public StandardPaywallManager(BoltConfig.Paywall paywall)
	{
	}
}
