package com.altero.pugpigbolt.util;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The web pages' "my" store: a JSON object in one file, keyed by path (e.g. "/my/TAG"). The file
 * is read on every get, so whatever last wrote it is seen.
 */
public class PersistentKVStore
{
	private final File file;

	public PersistentKVStore(File file)
	{
		this.file = file;
	}

	/**
	 * Returns the stored value as text (a string value as is, other JSON values as JSON), or null
	 * when the key, the value or the file is missing.
	 */
	public String get(String key)
	{
		String text;
		try
		{
			text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			return null;
		}
		Object value = JSONUtils.parse(text).opt(key);
		return (value == null || value == JSONObject.NULL) ? null : value.toString();
	}
}
