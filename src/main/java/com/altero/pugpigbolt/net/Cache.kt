package com.altero.pugpigbolt.net

import com.altero.pugpigbolt.util.JSONUtils
import java.io.File
import java.io.IOException
import okhttp3.CacheControl
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.ByteString.Companion.encodeUtf8
import okio.buffer
import okio.sink
import okio.source
import org.json.JSONObject

/**
 * Response bodies on disk: a URL's body is in the file named by the MD5 of the URL, and its
 * freshness beside it in "<name>.meta": {"expires": millis, "etag", "lastModified", "contentType"}.
 * The expiry is the store time plus max-age, else the Expires header, else the store time itself
 * (stale at once); no-cache also means stale at once. The metrics file keeps {"hits", "misses"}
 * of look-ups. Without a folder nothing is stored.
 */
class Cache(private val cacheDir: File?, private val metricsFile: File) {

    /**
     * One stored response: its body file, expiry in epoch millis, validators and content type from
     * the meta file.
     */
    class Entry(val file: File, val expires: Long, val etag: String?, val lastModified: String?, val contentType: String?) {
        val isStale: Boolean
            get() = System.currentTimeMillis() >= expires
    }

    private val metrics = JSONUtils.parse(if (metricsFile.exists()) metricsFile.readText() else null)

    /**
     * The MD5 hex of the whole URL string, so 32 hex characters; URLs that differ only in their
     * query get different files.
     */
    fun cacheFileFor(url: HttpUrl): File = File(cacheDir, url.toString().encodeUtf8().md5().hex())

    private fun metaFileFor(url: HttpUrl) = File(cacheDir, cacheFileFor(url).name + ".meta")

    /** The stored entry for [url], or null; counted as a hit or a miss. */
    @Synchronized
    fun get(url: HttpUrl): Entry? {
        // Only a body with its meta file counts as a hit; a body whose meta was never written
        // counts as a miss.
        val entry = read(url)
        val key = if (entry != null) "hits" else "misses"
        metrics.put(key, metrics.optInt(key) + 1)
        try {
            // The whole metrics object is rewritten on every look-up, holding the counts kept in
            // memory since it was loaded.
            metricsFile.writeText(metrics.toString())
        } catch (e: IOException) {
            // metrics are only counts; losing one write is harmless
        }
        return entry
    }

    private fun read(url: HttpUrl): Entry? {
        val file = cacheFileFor(url)
        val meta = metaFileFor(url)
        if (cacheDir == null || !file.exists() || !meta.exists()) return null
        val json = JSONUtils.parse(meta.readText())
        // A missing "expires" reads as 0, so the entry is stale; a missing text field reads as ""
        // and becomes null.
        return Entry(
            file, json.optLong("expires"), json.optString("etag").ifEmpty { null },
            json.optString("lastModified").ifEmpty { null }, json.optString("contentType").ifEmpty { null })
    }

    /** A 200 response reading the stored body of [entry]. */
    fun response(url: HttpUrl, entry: Entry): Response = Response.Builder()
        .request(Request.Builder().url(url).build())
        .protocol(Protocol.HTTP_1_1)
        .code(200)
        .message("OK")
        .body(entry.file.source().buffer().asResponseBody(entry.contentType?.toMediaTypeOrNull(), entry.file.length()))
        .build()

    /** Stores a successful response; the returned response reads its body from the stored file. */
    @Throws(IOException::class)
    fun put(url: HttpUrl, response: Response): Response {
        val body = response.body
        if (cacheDir == null || body == null) return response
        val file = cacheFileFor(url)
        // The temp file is created in the cache folder itself, so the rename never crosses file
        // systems; its ".tmp" suffix keeps retainOnly off it.
        val temp = File.createTempFile(file.name, ".tmp", cacheDir)
        try {
            body.source().use { source -> temp.sink().buffer().use { it.writeAll(source) } }
            // A reader never sees a half-written body under the final name; a failed rename leaves
            // the earlier body in place.
            if (!temp.renameTo(file)) throw IOException("Cannot store $url in the cache")
        } finally {
            // After a successful rename the temp file is gone, so this only removes a partial or
            // unrenamed copy.
            temp.delete()
        }
        // Meta is written only after the body is in place, so a present meta always has a complete
        // body beside it.
        writeMeta(url, response.headers, body.contentType()?.toString(), null)
        // The original body was drained into the file, so the caller gets a body that reads the
        // stored copy.
        return response.newBuilder().body(file.source().buffer().asResponseBody(body.contentType(), file.length())).build()
    }

    /** Renews the freshness of the stored entry from a 304 response's headers. */
    @Synchronized
    fun refresh(url: HttpUrl, response: Response) {
        // Without a stored entry a 304 has nothing to renew and is ignored.
        val old = read(url) ?: return
        // Passing no content type keeps the stored one; validators missing from the 304 are kept
        // from the old entry.
        writeMeta(url, response.headers, null, old)
    }

    private fun writeMeta(url: HttpUrl, headers: Headers, contentType: String?, old: Entry?) {
        val cacheControl = CacheControl.parse(headers)
        val now = System.currentTimeMillis()
        // no-cache wins over max-age; maxAgeSeconds is -1 when absent. Example: max-age=60 at now
        // 1000000 gives 1060000.
        val expires = when {
            cacheControl.noCache -> now
            cacheControl.maxAgeSeconds >= 0 -> now + cacheControl.maxAgeSeconds * 1000L
            else -> headers.getDate("Expires")?.time ?: now
        }
        val json = JSONObject()
            .put("expires", expires)
            .put("etag", headers["ETag"] ?: old?.etag)
            .put("lastModified", headers["Last-Modified"] ?: old?.lastModified)
            .put("contentType", contentType ?: old?.contentType)
        metaFileFor(url).writeText(json.toString())
    }

    /** Deletes every stored entry except those of [urls] (files being written are left alone). */
    @Synchronized
    fun retainOnly(urls: Collection<HttpUrl>) {
        val kept = urls.map { cacheFileFor(it).name }.toSet()
        cacheDir?.listFiles()?.forEach {
            // "<hash>" and "<hash>.meta" both reduce to the hash before the first dot; temp names
            // carry extra characters, hence the separate ".tmp" check.
            if (!it.name.endsWith(".tmp") && it.name.substringBefore('.') !in kept) it.delete()
        }
    }
}
