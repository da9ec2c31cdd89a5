package com.altero.pugpigbolt.ui.util;

import android.content.Context;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.altero.pugpigbolt.util.StringUtils;

// Simple alert dialogs with an OK button. The context must be an AppCompat-themed activity.
public class AlertUtils
{
	public static void presentAuthErrorAlert(Context context, String message)
	{
		present(context, message);
	}

	public static void presentSuccessAlert(Context context, @StringRes int messageRes)
	{
		present(context, StringUtils.getLocalisableString(messageRes));
	}

	private static void present(Context context, String message)
	{
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
