package com.altero.pugpigbolt.net.ads;

/**
 * Base of an ad SDK module, named by R.string.ad_provider and built by App with no arguments.
 */
public abstract class AdProvider
{
}
