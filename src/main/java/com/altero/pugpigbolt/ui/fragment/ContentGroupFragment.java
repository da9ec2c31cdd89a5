package com.altero.pugpigbolt.ui.fragment;

/** A piece of content opened from a link (arguments url, sourceScreen). */
public class ContentGroupFragment extends DestinationFragment
{
}
