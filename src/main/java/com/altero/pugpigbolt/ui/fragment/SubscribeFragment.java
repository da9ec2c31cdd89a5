package com.altero.pugpigbolt.ui.fragment;

/** The in-app subscription screen. */
public class SubscribeFragment extends DestinationFragment
{
}
