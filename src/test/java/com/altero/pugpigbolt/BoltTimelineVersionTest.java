/*
 * Checks that App reports the higher of the timeline and storefront versions, read from marker
 * comments in their cached HTML pages. Here 1.10.0_beta beats 1.9.0, because 10 is compared as a
 * number above 9, and it is reported without its suffix.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.HttpUrl;

// The version is read from the cached timeline and storefront pages, compared as numbers.
@RunWith(RobolectricTestRunner.class)
public class BoltTimelineVersionTest
{
	/**
	 * Writes the page straight into the downloader cache's file for that URL, creating its
	 * directory first.
	 */
	private static File cache(String url, String version) throws Exception
	{
		File file = App.getDownloader().getCache().cacheFileFor(HttpUrl.get(url));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("<html>\n<!-- Bolt Timeline Version: " + version + " -->\n</html>").getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void higherVersionOfTimelineAndStorefrontWinsInNumericOrder() throws Exception
	{
		File timeline = cache(App.getBoltTimelineHtmlUrl(), "1.9.0");
		File storefront = cache(App.getBoltStorefrontHtmlUrl(), "1.10.0_beta");
		try
		{
			assertEquals("1.10.0", App.getBoltTimelineOrStorefrontVersion());
			cache(App.getBoltTimelineHtmlUrl(), "2.0.0");
			assertEquals("2.0.0", App.getBoltTimelineOrStorefrontVersion());
		}
		finally
		{
			timeline.delete();
			storefront.delete();
		}
	}
}
