package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.altero.pugpigbolt.App;

import java.io.File;

/** The log viewer. */
public class LogFragment extends DestinationFragment
{
	/**
	 * Offers an e-mail (send) intent with the app and device details, with the app's log file
	 * attached through the app's FileProvider when attachLog is true and the file exists.
	 */
	public static void sendLogsInfo(Activity activity, boolean attachLog)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "Logs: " + App.getAppId() + " " + App.getVersionName());
		intent.putExtra(Intent.EXTRA_TEXT, "App " + App.getAppId() + " " + App.getVersionName() + " (" + App.getVersionCode() + ")\n"
			+ "Android " + Build.VERSION.RELEASE + ", " + Build.MANUFACTURER + " " + Build.MODEL);

		File logFile = App.getLog().getLogFile();
		if (attachLog && logFile.exists())
		{
			Uri logUri = FileProvider.getUriForFile(activity, "com.altero.pugpigbolt.share", logFile);
			intent.putExtra(Intent.EXTRA_STREAM, logUri);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		activity.startActivity(Intent.createChooser(intent, null));
	}
}
