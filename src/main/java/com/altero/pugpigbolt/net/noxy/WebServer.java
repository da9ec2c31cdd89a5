package com.altero.pugpigbolt.net.noxy;

import android.net.Uri;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.Cache;
import com.altero.pugpigbolt.net.CachePolicy;
import com.altero.pugpigbolt.net.NewDownloader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import fi.iki.elonen.NanoHTTPD;
import kotlin.Unit;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.ResponseBody;

/**
 * The local proxy ("noxy"): a web server on localhost that answers each request with the same
 * path and query fetched from the source base URL through the app's downloader (which caches it);
 * when the source cannot be reached, the cached copy (such as an edition download leaves) is served.
 * If the asked port is busy it starts on a free one; port is the port in use.
 */
public class WebServer extends NanoHTTPD
{
	/**
	 * Static, so isProxyUrl recognises a port opened by any server in this process.
	 */
	private static final Set<Integer> runningPorts = ConcurrentHashMap.newKeySet();

	public int port;
	private final String sourceBaseUrl;

	public WebServer(int port, String sourceBaseUrl)
	{
		// Bound to localhost only, so only this device can reach it.
		super("localhost", port);
		this.port = port;
		this.sourceBaseUrl = sourceBaseUrl;
	}

	public WebServer startServer()
	{
		try
		{
			// The daemon flag keeps the listener thread from holding the process open.
			start(SOCKET_READ_TIMEOUT, true);
		}
		catch (IOException e)
		{
			// Port 0 asks the system for any free port; failing there rethrows instead of retrying
			// endlessly.
			if (port == 0)
			{
				throw new UncheckedIOException(e);
			}
			App.getLog().w("WebServer: port %d unavailable (%s); using a free port", port, e.toString());
			// Returns a different instance; callers must keep the returned server, not this one.
			return new WebServer(0, sourceBaseUrl).startServer();
		}
		// With port 0 only the listening socket knows the real port.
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
		// A URI without a port has port -1, which is never in the set.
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
		NewDownloader downloader = App.getDownloader();
		CompletableFuture<okhttp3.Response> answer = new CompletableFuture<>();
		downloader.download(url, null, CachePolicy.HTTP_STANDARD_STALE_FALLBACK, null, (response, exception) ->
		{
			// The serving thread blocks in get() until the downloader's background thread answers.
			if (response != null) answer.complete(response); else answer.completeExceptionally(exception);
			return Unit.INSTANCE;
		}, null);
		try (okhttp3.Response answered = answer.get())
		{
			// A 304 to the downloader's conditional request has renewed the cached copy, which is served
			Cache.Entry entry = answered.code() == 304 ? downloader.getCache().get(url) : null;
			// If the entry has gone, the 304 itself is passed on with its empty body.
			okhttp3.Response response = entry != null ? downloader.getCache().response(url, entry) : answered;
			ResponseBody body = response.body();
			// The whole body is read into memory so the response can carry a fixed length.
			byte[] bytes = body == null ? new byte[0] : body.bytes();
			MediaType type = body == null ? null : body.contentType();
			// A status code NanoHTTPD does not know becomes a 500.
			Response.Status status = Response.Status.lookup(response.code());
			return newFixedLengthResponse(status != null ? status : Response.Status.INTERNAL_ERROR,
					type != null ? type.toString() : MIME_PLAINTEXT, new ByteArrayInputStream(bytes), bytes.length);
		}
		catch (IOException | ExecutionException | InterruptedException e)
		{
			// Unwrapped so the log and reply show the download's own failure.
			Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
			App.getLog().w("WebServer: %s failed: %s", url, cause.toString());
			return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, MIME_PLAINTEXT, cause.toString());
		}
	}
}
