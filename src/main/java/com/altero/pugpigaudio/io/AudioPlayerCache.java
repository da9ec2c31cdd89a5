package com.altero.pugpigaudio.io;

import com.altero.pugpigbolt.App;

import java.io.File;

// The cache for audio media files: a folder in the app's cache dir.
public class AudioPlayerCache
{
	public static void initialise()
	{
		// mkdirs also makes parent folders. An existing folder is left as it is.
		new File(App.getContext().getCacheDir(), "audio").mkdirs();
	}
}
