package com.altero.pugpigbolt.domain;

/** Maps local proxy URLs back to the remote ("source") URLs they stand for. */
public class URLRewriter
{
	private final String sourceBaseUrl;
	private final String localBaseUrl;
	private final String pathPrefix;

	public URLRewriter(String sourceBaseUrl, String localBaseUrl, String pathPrefix)
	{
		this.sourceBaseUrl = sourceBaseUrl;
		this.localBaseUrl = localBaseUrl;
		this.pathPrefix = pathPrefix;
	}

	/** localBaseUrl + pathPrefix + rest becomes sourceBaseUrl + pathPrefix + rest; any other URL gives null. */
	public String sourceURL(String url)
	{
		String localPrefix = localBaseUrl + pathPrefix;
		return (url != null && url.startsWith(localPrefix)) ? sourceBaseUrl + pathPrefix + url.substring(localPrefix.length()) : null;
	}
}
