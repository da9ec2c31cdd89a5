package com.altero.pugpig.net.auth;

import android.net.Uri;

import java.net.URL;
import java.util.Objects;

/**
 * Sign-in on the provider's web page. The page is opened at loginUrl with "session=signIn" or
 * "session=register"; when it is done it goes back to loginUrl with "token=<token>" (signed in) or
 * "cancelled=1" (left), and that redirect completes the login.
 */
public class WebLoginProvider implements LoginProvider
{
	public static class CancelledException extends Exception
	{
		public CancelledException()
		{
			super("Sign-in cancelled");
		}
	}

	public final URL loginUrl;

	public WebLoginProvider(URL loginUrl)
	{
		this.loginUrl = loginUrl;
	}

	/**
	 * appendQueryParameter keeps any query already on loginUrl and adds the enum name, e.g.
	 * session=signIn.
	 */
	String loginUrl(PugpigAuthorisation.AuthSessionType sessionType)
	{
		return Uri.parse(loginUrl.toString()).buildUpon()
			.appendQueryParameter("session", sessionType.name()).build().toString();
	}

	boolean isRedirectUrl(Uri uri)
	{
		Uri login = Uri.parse(loginUrl.toString());
		// isHierarchical is checked first because getQueryParameter throws on opaque URIs. The
		// page opened with session=… shares the address but is not a redirect, since it has no
		// token or cancelled parameter.
		return uri != null && uri.isHierarchical() &&
			Objects.equals(login.getScheme(), uri.getScheme()) &&
			Objects.equals(login.getEncodedAuthority(), uri.getEncodedAuthority()) &&
			Objects.equals(login.getPath(), uri.getPath()) &&
			(uri.getQueryParameter("token") != null || uri.getQueryParameter("cancelled") != null);
	}
}
