package com.altero.pugpigaudio.util;

import android.content.Context;

// The audio player's persisted preferences; none is read in this program.
public class AudioPreferences
{
	/**
	 * The context is neither kept nor read.
	 */
	public AudioPreferences(Context context)
	{
	}
}
