package com.altero.pugpigbolt.net.paywall;

import com.altero.pugpigbolt.domain.BoltConfig;

public class StandardPaywallManager extends PaywallManager
{
	private final BoltConfig.Paywall paywall;

	public StandardPaywallManager(BoltConfig.Paywall paywall)
	{
		this.paywall = paywall;
	}
}
