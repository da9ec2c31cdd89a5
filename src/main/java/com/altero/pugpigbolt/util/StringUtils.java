package com.altero.pugpigbolt.util;

import android.content.Context;

import androidx.annotation.StringRes;

import com.altero.pugpigbolt.App;

import java.util.HashMap;
import java.util.Map;

/**
 * Localisation: the active bundle's strings (localizedOverrides, by resource entry name) win over
 * the app's string resources.
 */
public class StringUtils
{
	public static Map<String, String> localizedOverrides = new HashMap<>();

	/** The bundle's string named like the resource, else the resource; formatted with args when given. */
	public static String getLocalisableString(@StringRes int resId, Object... args)
	{
		Context context = App.getContext();
		String text = localizedOverrides.get(context.getResources().getResourceEntryName(resId));
		if (text == null)
		{
			text = context.getString(resId);
		}
		return (args.length > 0) ? String.format(text, args) : text;
	}

	/** The bundle's string of that name, else the string resource of that name, else the name itself. */
	public static String getNamedLocalisableString(String name)
	{
		String text = localizedOverrides.get(name);
		if (text == null)
		{
			Context context = App.getContext();
			int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
			text = (resId != 0) ? context.getString(resId) : name;
		}
		return text;
	}
}
