package com.altero.pugpigaudio.domain;

import com.altero.pugpigbolt.App;

import java.io.File;

// Manages downloaded audio, kept in a folder in the app's files dir.
public class AudioDownloadManager
{
	private static File folder;

	public static void initialise()
	{
		folder = new File(App.getContext().getFilesDir(), "audio_downloads");
		folder.mkdirs();
	}
}
