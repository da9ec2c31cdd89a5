package com.altero.pugpigbolt.ui.toast;

import android.widget.Toast;

import androidx.annotation.Nullable;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.StringUtils;

/** Toasts named by a localisation key, whose text a message can replace. */
public class ToastManager
{
	public void showToast(String key)
	{
		showToast(key, null);
	}

	public void showToast(String key, @Nullable String message)
	{
		String text = message != null ? message : StringUtils.getNamedLocalisableString(key);
		App.runOnMainThread(() -> Toast.makeText(App.getContext(), text, Toast.LENGTH_LONG).show());
	}
}
