package com.altero.pugpigbolt.domain;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.LocaleList;
import android.util.Size;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.IRunnableWith;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Response;

/**
 * A versioned configuration bundle: version 0 is the stock bundle in the assets folder "bundle/",
 * version N one unpacked in <filesDir>/bundles/N/. It holds config.json, theme.json,
 * darkTheme.json, strings.json (name to text) with optional strings-<language>.json overrides,
 * fonts/<name>.ttf and images.
 */
public class BoltBundle
{
	public static BoltBundle activeBundle;

	/** The device locale whose language has its own strings file in this bundle, else null. */
	public Locale preferredLocale;

	// null for the stock bundle, which is read from the assets
	private final File folder;

	public BoltBundle(int version)
	{
		// Version 0 means the stock assets. Version 3, for example, reads <filesDir>/bundles/3/.
		folder = (version == 0) ? null : new File(App.getContext().getFilesDir(), "bundles/" + version);
		// This runs here so that preferredLocale matches the device's locales when the bundle is
		// made.
		revalidateLocales();
	}

	public void revalidateLocales()
	{
		preferredLocale = null;
		// Resources.getSystem() gives the device's locale list in the user's order.
		LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
		// The first locale with a strings file wins. The match is on language only, so en-GB and
		// en-US share strings-en.json.
		for (int i = 0; i < locales.size() && preferredLocale == null; i++)
		{
			if (hasFile("strings-" + locales.get(i).getLanguage() + ".json"))
			{
				preferredLocale = locales.get(i);
			}
		}
	}

	/** strings.json, overlaid by the preferred locale's strings file when there is one. */
	public Map<String, String> loadLocalizedStringBundle()
	{
		Map<String, String> strings = new HashMap<>();
		// The base strings go first and the locale file second. Its keys replace the base ones,
		// and keys it lacks keep the base text.
		addStrings(strings, "strings.json");
		if (preferredLocale != null)
		{
			addStrings(strings, "strings-" + preferredLocale.getLanguage() + ".json");
		}
		return strings;
	}

	private void addStrings(Map<String, String> strings, String fileName)
	{
		if (hasFile(fileName))
		{
			JSONObject json = readJSON(fileName);
			for (Iterator<String> keys = json.keys(); keys.hasNext(); )
			{
				String key = keys.next();
				// optString turns numbers and booleans into text, e.g. 5 becomes "5".
				strings.put(key, json.optString(key));
			}
		}
	}

	public boolean hasFile(String name)
	{
		// Opening the file tests its existence for both assets and folders. The stream is closed
		// at once.
		try (InputStream in = open(name))
		{
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public InputStream open(String name) throws IOException
	{
		return (folder == null) ? App.getContext().getAssets().open("bundle/" + name) : new FileInputStream(new File(folder, name));
	}

	/** The file parsed as a JSON object; a missing file or bad JSON throws. */
	public JSONObject readJSON(String name)
	{
		try (InputStream in = open(name))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// The loop stops when read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; )
			{
				out.write(buffer, 0, n);
			}
			// The text is decoded as UTF-8 whatever the device's default charset is.
			return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
		}
		catch (IOException | JSONException e)
		{
			// The exception is unchecked, so a broken bundle file fails at the caller. The cause
			// is kept.
			throw new IllegalStateException("Bundle file " + name + ": " + e.getMessage(), e);
		}
	}

	/** fonts/<name>.ttf of this bundle, or null when there is no such file. */
	public Typeface getTypeface(String name)
	{
		String path = "fonts/" + name + ".ttf";
		// This is checked first so that a missing font gives null instead of depending on how
		// Typeface treats a missing file.
		if (!hasFile(path))
		{
			return null;
		}
		return (folder == null) ? Typeface.createFromAsset(App.getContext().getAssets(), "bundle/" + path) :
			Typeface.createFromFile(new File(folder, path));
	}

	/**
	 * Loads the image at url through the downloader on the background pool, scales it to size when
	 * that is not empty, and hands the BitmapDrawable to callback on the main thread; null when it
	 * cannot be loaded.
	 */
	public void getBitmapDrawable(String url, Size size, IRunnableWith<Drawable> callback)
	{
		App.INSTANCE.backgroundExecutor.execute(() -> {
			Drawable drawable = null;
			// HttpUrl.get throws IllegalArgumentException on a bad url, which is caught below.
			// try-with-resources closes the response.
			try (Response response = App.getDownloader().download(HttpUrl.get(url)))
			{
				// A failed response or data that cannot be decoded leaves the drawable null.
				Bitmap bitmap = response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
				if (bitmap != null)
				{
					// A zero or negative side keeps the image's own size.
					if (size.getWidth() > 0 && size.getHeight() > 0)
					{
						bitmap = Bitmap.createScaledBitmap(bitmap, size.getWidth(), size.getHeight(), true);
					}
					drawable = new BitmapDrawable(App.getContext().getResources(), bitmap);
				}
			}
			catch (IOException | IllegalArgumentException e)
			{
				App.getLog().w("Image %s not loaded: %s", url, e);
			}
			// An effectively final copy is needed so that the lambda can capture it.
			Drawable result = drawable;
			// On a caught failure the callback still runs on the main thread, with null.
			App.runOnMainThread(() -> callback.run(result));
		});
	}
}
