package com.altero.pugpigaudio.util;

import android.content.Context;
import android.content.SharedPreferences;

// The audio player's persisted preferences, in their own preferences file.
public class AudioPreferences
{
	private final SharedPreferences preferences;

	public AudioPreferences(Context context)
	{
		preferences = context.getSharedPreferences("AudioPreferences", Context.MODE_PRIVATE);
	}
}
