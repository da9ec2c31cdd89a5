package com.altero.pugpigbolt.net

import java.io.IOException
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * HTTP downloads over OkHttp with the default headers, the cookie manager's cookies and the disk
 * [cache]. Every successful response is stored in the cache; a stored entry with an ETag or a
 * Last-Modified date is revalidated with a conditional request, whose 304 renews the entry and is
 * handed on as it is ("unchanged").
 */
class NewDownloader(
    client: OkHttpClient,
    val cache: Cache,
    private val defaultHeaders: Headers,
    cookieManager: DownloaderCookieManager
) {
    // Sends the cookie manager's cookies with each request and gives it each response's cookies.
    private val client = client.newBuilder().addNetworkInterceptor { chain ->
        val request = chain.request()
        // As a network interceptor this runs for each request that goes out, each redirect hop
        // included.
        val uri = request.url.toUri()
        // No stored cookies means no Cookie header is added; several cookies are joined with "; ".
        val cookies = cookieManager.get(uri, emptyMap())["Cookie"].orEmpty()
        val response = chain.proceed(
            if (cookies.isEmpty()) request
            else request.newBuilder().header("Cookie", cookies.joinToString("; ")).build()
        )
        // Set-Cookie headers are stored against this hop's URI before the response is returned.
        cookieManager.put(uri, response.headers.toMultimap())
        response
    }.build()

    /** Fetches [url] from the network; throws when the request fails. */
    @Throws(IOException::class)
    fun download(url: HttpUrl): Response = execute(url, null, null, null)

    /**
     * Downloads [url] on a background thread following [policy] (HTTP_STANDARD when null):
     * an entry the policy can serve is answered from the cache, then revalidated over the network
     * into [onRevalidate] when the policy says so; otherwise the network answers [onResponse]
     * (conditionally when an entry exists), falling back to the entry on a network failure when
     * the policy allows. [headers] are added to the request and [tag] is set on it.
     */
    fun download(
        url: HttpUrl,
        headers: Headers?,
        policy: CachePolicy?,
        tag: Any?,
        onResponse: (Response?, Exception?) -> Unit,
        onRevalidate: ((Response?, Exception?) -> Unit)?
    ) {
        // Runs on OkHttp's dispatcher pool, so both callbacks are called on a background thread.
        client.dispatcher.executorService.execute {
            val cachePolicy = policy ?: CachePolicy.HTTP_STANDARD
            // IGNORE_CACHE skips the look-up entirely: no hit or miss is counted and the request
            // carries no validators.
            val entry = if (cachePolicy == CachePolicy.IGNORE_CACHE) null else cache.get(url)
            // No entry is treated as stale.
            val stale = entry?.isStale ?: true
            if (entry != null && cachePolicy.canServe(stale)) {
                onResponse(cache.response(url, entry), null)
                // The revalidation result goes only to onRevalidate; onResponse has already had
                // the cached copy.
                if (onRevalidate != null && cachePolicy.shouldRevalidate(stale))
                    fetch(url, headers, tag, entry, onRevalidate)
            } else {
                fetch(url, headers, tag, entry) { response, exception ->
                    if (response == null && entry != null && cachePolicy.canServeIfError)
                        onResponse(cache.response(url, entry), null)
                    else
                        onResponse(response, exception)
                }
            }
        }
    }

    private fun fetch(
        url: HttpUrl, headers: Headers?, tag: Any?, entry: Cache.Entry?,
        onResult: (Response?, Exception?) -> Unit
    ) {
        // The callback is called outside the try, so an exception thrown by it is not reported as
        // a failed request or called back twice.
        val response = try {
            execute(url, headers, tag, entry)
        } catch (e: Exception) {
            onResult(null, e)
            return
        }
        onResult(response, null)
    }

    private fun execute(url: HttpUrl, headers: Headers?, tag: Any?, entry: Cache.Entry?): Response {
        val builder = Request.Builder().url(url).headers(defaultHeaders).tag(tag)
        // header() replaces a default header of the same name instead of adding a second value.
        headers?.forEach { (name, value) -> builder.header(name, value) }
        entry?.etag?.let { builder.header("If-None-Match", it) }
        entry?.lastModified?.let { builder.header("If-Modified-Since", it) }
        val response = client.newCall(builder.build()).execute()
        // A 304 is not a success, so after renewing the entry it is returned as it is and not
        // stored.
        if (response.code == 304) cache.refresh(url, response)
        // Only 2xx responses are stored; other statuses bypass the cache.
        return if (response.isSuccessful) cache.put(url, response) else response
    }
}
