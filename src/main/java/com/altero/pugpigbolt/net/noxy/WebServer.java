package com.altero.pugpigbolt.net.noxy;

import android.net.Uri;

import com.altero.pugpigbolt.App;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;
import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

/**
 * The local proxy ("noxy"): a web server on localhost that answers each request with the same
 * path and query fetched from the source base URL through the app's downloader (which caches it).
 * If the asked port is busy it starts on a free one; port is the port in use.
 */
public class WebServer extends NanoHTTPD
{
	private static final Set<Integer> runningPorts = ConcurrentHashMap.newKeySet();

	public int port;
	private final String sourceBaseUrl;

	public WebServer(int port, String sourceBaseUrl)
	{
		super("localhost", port);
		this.port = port;
		this.sourceBaseUrl = sourceBaseUrl;
	}

	public WebServer startServer()
	{
		try
		{
			start(SOCKET_READ_TIMEOUT, true);
		}
		catch (IOException e)
		{
			if (port == 0)
			{
				throw new UncheckedIOException(e);
			}
			App.getLog().w("WebServer: port %d unavailable (%s); using a free port", port, e.toString());
			return new WebServer(0, sourceBaseUrl).startServer();
		}
		port = getListeningPort();
		runningPorts.add(port);
		return this;
	}

	public String getLocalBaseURL()
	{
		return "http://localhost:" + port;
	}

	/** True for a localhost URL on the port of a running server. */
	public static boolean isProxyUrl(Uri uri)
	{
		return uri != null && "localhost".equalsIgnoreCase(uri.getHost()) && runningPorts.contains(uri.getPort());
	}

	@Override
	public Response serve(IHTTPSession session)
	{
		String query = session.getQueryParameterString();
		HttpUrl url = HttpUrl.parse(sourceBaseUrl + session.getUri() + (query == null ? "" : "?" + query));
		if (url == null)
		{
			return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Bad request");
		}
		try (okhttp3.Response response = App.getDownloader().download(url))
		{
			ResponseBody body = response.body();
			byte[] bytes = body == null ? new byte[0] : body.bytes();
			Response.Status status = Response.Status.lookup(response.code());
			return newFixedLengthResponse(status != null ? status : Response.Status.INTERNAL_ERROR,
					response.header("Content-Type", MIME_PLAINTEXT), new ByteArrayInputStream(bytes), bytes.length);
		}
		catch (IOException e)
		{
			App.getLog().w("WebServer: %s failed: %s", url, e.toString());
			return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, MIME_PLAINTEXT, e.toString());
		}
	}
}
