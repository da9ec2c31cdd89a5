package com.altero.pugpigbolt.android;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.altero.pugpigbolt.App;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Shares the app's own files with other apps through its FileProvider, whose authority is the
 * share key (the manifest's provider, with the roots in res/xml/share_paths.xml).
 */
public class Share
{
	private final Context context;
	private final String shareKey;

	public Share(Context context, String shareKey)
	{
		this.context = context;
		this.shareKey = shareKey;
	}

	/**
	 * A content:// Uri for a file: URL, or null when the URL is not a file under the provider's
	 * roots.
	 */
	public Uri externalUriForURL(URL fileUrl)
	{
		if (fileUrl == null)
		{
			return null;
		}

		try
		{
			// toURI throws on URLs that are not valid URIs. File(URI) rejects non-file schemes,
			// and getUriForFile rejects files outside the provider's roots.
			return FileProvider.getUriForFile(context, shareKey, new File(fileUrl.toURI()));
		}
		catch (URISyntaxException | IllegalArgumentException e)
		{
			App.getLog().w("Share: no content Uri for %s: %s", fileUrl, e.getMessage());
			return null;
		}
	}
}
