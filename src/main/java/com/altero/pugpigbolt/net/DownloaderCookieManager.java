package com.altero.pugpigbolt.net;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Locale;

/**
 * The app's cookie store (in memory): it accepts cookies only from the live domain (its host, any
 * port) and its subdomains. App installs it as the default CookieHandler and the downloader sends
 * and stores its cookies through it.
 */
public class DownloaderCookieManager extends CookieManager
{
	public DownloaderCookieManager(String liveDomain)
	{
		super(null, liveDomainPolicy(liveDomain));
	}

	private static CookiePolicy liveDomainPolicy(String liveDomain)
	{
		// "example.com:8080" gives "example.com", so cookies are taken from any port; comparison
		// ignores case.
		String domain = liveDomain.split(":")[0].toLowerCase(Locale.ROOT);
		return (uri, cookie) -> {
			String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
			// The leading dot stops "badexample.com" from matching "example.com"; a URI without a
			// host never matches a non-empty domain.
			return host.equals(domain) || host.endsWith("." + domain);
		};
	}
}
