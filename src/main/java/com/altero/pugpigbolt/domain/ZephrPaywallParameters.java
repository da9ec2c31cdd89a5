package com.altero.pugpigbolt.domain;

/** The settings of a Zephr paywall (BoltConfig.Paywall.parameters when its type is zephr); none are read. */
public class ZephrPaywallParameters
{
}
