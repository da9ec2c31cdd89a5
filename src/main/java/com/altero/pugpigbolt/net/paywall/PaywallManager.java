package com.altero.pugpigbolt.net.paywall;

// Decides paywall or metering for content; App builds one for the configured paywall type.
public abstract class PaywallManager
{
}
