package com.altero.pugpigbolt.ui.fragment;

/** A timeline set (argument timelineSetId). */
public class TimelineSetFragment extends DestinationFragment
{
}
