package com.altero.pugpigbolt.ui.fragment;

/** The analytics consent screen. */
public class AnalyticsConsentFragment extends DestinationFragment
{
}
