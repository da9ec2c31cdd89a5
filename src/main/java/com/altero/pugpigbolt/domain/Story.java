package com.altero.pugpigbolt.domain;

import com.altero.pugpigbolt.App;

import java.net.URI;

/**
 * One piece of content. Its string form is the story's URL, optionally followed by a space and
 * the URL of its thumbnail: "https://example.com/a.html https://example.com/a.jpg".
 */
public class Story
{
	private final String url;
	private final String thumbnailUrl;

	public Story(String serialized)
	{
		// Splits at the first run of whitespace only: "a.html   a.jpg" gives "a.html" and "a.jpg".
		// A blank string gives an empty url.
		String[] parts = serialized.trim().split("\\s+", 2);
		url = parts[0];
		thumbnailUrl = (parts.length > 1) ? parts[1] : "";
	}

	/** The URL, resolved against the live site when it is relative. */
	public String getAbsoluteUrl()
	{
		String base = App.INSTANCE.sourceBaseUrl;
		return (base == null || URI.create(url).isAbsolute()) ? url : URI.create(base + "/").resolve(url).toString();
	}

	/** The thumbnail's URL; empty when the story has none. */
	public String getThumbnailUrl()
	{
		return thumbnailUrl;
	}

	@Override
	public String toString()
	{
		// This gives back the form the constructor parses.
		return thumbnailUrl.isEmpty() ? url : url + " " + thumbnailUrl;
	}
}
