package com.altero.pugpigbolt.android;

import android.content.Context;

import com.altero.pugpig.util.UserDefaults;

import java.io.File;

/**
 * Wipes the app's local files on start-up when a reset was requested, by setting RESET_KEY to
 * true in UserDefaults. The flag is cleared once the wipe is done, so it happens once.
 */
public class SandboxReset
{
	private static final String RESET_KEY = "com.altero.pugpigbolt.sandboxreset";

	private static final SandboxReset instance = new SandboxReset();

	public static SandboxReset sharedInstance()
	{
		return instance;
	}

	public void onApplicationCreate(Context context)
	{
		if (UserDefaults.settings.getBoolean(RESET_KEY, false))
		{
			deleteContents(context.getFilesDir());
			deleteContents(context.getCacheDir());
			// commit() writes the cleared flag before returning, unlike apply(). This keeps the
			// wipe from running again on the next start.
			UserDefaults.settings.edit().remove(RESET_KEY).commit();
		}
	}

	private static void deleteContents(File dir)
	{
		// listFiles gives null for a folder that is missing or cannot be read, and then nothing is
		// deleted.
		File[] children = dir.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				if (child.isDirectory())
				{
					// Children are deleted first, because File.delete fails on a folder that is
					// not empty. Delete failures are ignored.
					deleteContents(child);
				}
				child.delete();
			}
		}
	}
}
