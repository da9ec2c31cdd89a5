package com.altero.pugpigbolt.ui.fragment;

/** Web content such as search (arguments from NavGraphDirections.ActionGlobalWebContent). */
public class WebContentFragment extends DestinationFragment
{
}
