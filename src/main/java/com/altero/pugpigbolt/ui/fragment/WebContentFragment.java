package com.altero.pugpigbolt.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.altero.pugpigbolt.App;

/**
 * Web content such as search or a web sign-in (arguments from NavGraphDirections.ActionGlobalWebContent).
 * A sign-in page's redirect is handed to the auth, which completes the login.
 */
public class WebContentFragment extends DestinationFragment
{
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		WebView webView = new WebView(requireContext());
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			@SuppressWarnings("deprecation")
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				return App.getAuth().consumedWebAuthRedirectUrl(requireContext(), Uri.parse(url));
			}
		});
		webView.loadUrl(requireArguments().getString("url"));
		return webView;
	}
}
