package com.altero.pugpigbolt.domain

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.net.NewDownloader
import com.altero.pugpigbolt.util.JSONUtils
import java.io.File
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * The editions kept for reading offline.
 * - An edition's asset list, at its feed's url in the catalog, is {"assets": ["e1/index.html", ...]},
 *   each entry resolved against the list's URL.
 * - libraryFile: {"<edition id>": {"url": asset list URL, "assets": [asset URLs]}} for each edition
 *   whose list was fetched; garbage collection keeps their cached files.
 * - userStateFile: {"<edition id>": {"active": bool, "done": n, "total": n}}, the download
 *   progress, also published through [progress].
 */
class EditionLibrary(private val libraryFile: File, private val userStateFile: File, val downloader: NewDownloader) {

    data class Progress(val active: Boolean, val done: Int, val total: Int)

    /**
     * Both files are read once. Later changes go to these objects, and each change rewrites the
     * matching file whole.
     */
    private val library = JSONUtils.parse(readText(libraryFile))
    private val userState = JSONUtils.parse(readText(userStateFile))
    /**
     * Seeded from the saved state, so observers see earlier progress at once.
     */
    private val _progress = MutableLiveData(progressMap())
    /**
     * Empty until setForceKeepList is called.
     */
    private var forceKeep: Set<HttpUrl> = emptySet()

    /** Download progress by edition id. */
    val progress: LiveData<Map<String, Progress>>
        get() = _progress

    /** Enqueues the EditionDownload worker for the edition (kept if one is already queued for it). */
    fun download(editionId: String, inBackground: Boolean) {
        val request = OneTimeWorkRequestBuilder<EditionDownload>()
            .setInputData(workDataOf("identifier" to editionId, "is_background" to inBackground))
            .build()
        // One unique name per edition; with KEEP, a call while that edition's work is queued or
        // running is dropped, along with its inBackground flag.
        WorkManager.getInstance(App.getContext())
            .enqueueUniqueWork("edition_download_$editionId", ExistingWorkPolicy.KEEP, request)
    }

    /** The edition's asset URLs, or null when the edition or its asset list cannot be fetched. */
    fun assetsFor(editionId: String): List<HttpUrl>? {
        // No catalog entry, or a feed without a url, gives null before any network access.
        val url = App.getCatalogFeed().getFeedByFeedIdSynchronously(editionId)?.url ?: return null
        val assets = try {
            downloader.download(url).use { response ->
                if (!response.isSuccessful) return null
                val list = JSONUtils.parse(response.body?.string()).optJSONArray("assets") ?: return null
                (0 until list.length()).mapNotNull { url.resolve(list.optString(it)) }
            }
        } catch (e: IOException) {
            // Only IOException is caught here; other exceptions reach the caller.
            App.getLog().w("EditionLibrary: cannot fetch the assets of %s: %s", editionId, e.toString())
            return null
        }
        // The fetch runs outside the lock. The same lock guards runGarbageCollection, so
        // collection never sees a half-written entry.
        synchronized(this) {
            library.put(editionId, JSONObject().put("url", url.toString())
                .put("assets", JSONArray(assets.map { it.toString() })))
            libraryFile.writeText(library.toString())
        }
        return assets
    }

    @Synchronized
    fun updateProgress(editionId: String, active: Boolean, doneOfTotal: Pair<Int, Int>) {
        userState.put(editionId, JSONObject().put("active", active)
            .put("done", doneOfTotal.first).put("total", doneOfTotal.second))
        userStateFile.writeText(userState.toString())
        // postValue works from any thread, but rapid updates may reach observers only as the last
        // value.
        _progress.postValue(progressMap())
    }

    /** URLs whose cached files garbage collection always keeps. */
    fun setForceKeepList(urls: Set<HttpUrl>) {
        // This replaces the previous set and takes effect at the next garbage collection.
        forceKeep = urls
    }

    /**
     * Removes the cached files that neither an edition of the library nor the force-keep list needs.
     * Pages cached by the local proxy go too: the proxy serves a cached copy only when the network
     * fails, and App reads the cached bolt timeline page only for its version, which is unknown
     * ("???") until fetched again.
     */
    @Synchronized
    fun runGarbageCollection() {
        // A copy, so adding edition URLs does not change forceKeep.
        val kept = forceKeep.toMutableSet()
        for (id in library.keys()) {
            val edition = library.optJSONObject(id) ?: continue
            // The asset list URL is kept along with the assets it names.
            edition.optString("url").toHttpUrlOrNull()?.let { kept.add(it) }
            val assets = edition.optJSONArray("assets") ?: continue
            for (i in 0 until assets.length()) assets.optString(i).toHttpUrlOrNull()?.let { kept.add(it) }
        }
        downloader.cache.retainOnly(kept)
    }

    private fun progressMap(): Map<String, Progress> = userState.keys().asSequence().associateWith {
        val state = userState.getJSONObject(it)
        Progress(state.optBoolean("active"), state.optInt("done"), state.optInt("total"))
    }
}

/**
 * Null when the file does not exist yet.
 */
private fun readText(file: File): String? = if (file.exists()) file.readText() else null
