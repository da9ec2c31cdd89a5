package com.altero.pugpigbolt.ui.fragment;

/** The audio player. */
public class AudioPlayerFragment extends DestinationFragment
{
}
