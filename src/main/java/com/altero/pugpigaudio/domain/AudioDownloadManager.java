package com.altero.pugpigaudio.domain;

import com.altero.pugpigbolt.App;

import java.io.File;

// Manages downloaded audio, kept in a folder in the app's files dir.
public class AudioDownloadManager
{
	public static void initialise()
	{
		// mkdirs also makes parent folders. It returns false, without throwing, when the folder
		// already exists.
		new File(App.getContext().getFilesDir(), "audio_downloads").mkdirs();
	}
}
