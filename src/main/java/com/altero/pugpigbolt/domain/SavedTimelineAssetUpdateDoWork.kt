/*
 * Downloads every saved prefetch URL from StoryManager in parallel, closing each response, and
 * maps the outcome to a WorkManager Result: failure when there are no URLs or a download throws,
 * otherwise success.
 */
package com.altero.pugpigbolt.domain

import androidx.work.ListenableWorker
import com.altero.pugpigbolt.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import okhttp3.internal.Util

private suspend fun CoroutineScope.savedTimelineAssetUpdateDoWork(): ListenableWorker.Result {

    val assets = StoryManager.getSavedPrefetchUrls()

    if (assets.isEmpty())
        return ListenableWorker.Result.failure()

    try {
        assets.map {
            async {
                Util.closeQuietly(App.editionLibrary.downloader.download(it))
            }
        }.awaitAll()
    } catch (e: Exception){
        return ListenableWorker.Result.failure()
    }

    return ListenableWorker.Result.success()


}
