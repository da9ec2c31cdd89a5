/*
 * Runs as a WorkManager coroutine worker that downloads all assets of one edition in parallel and
 * reports progress to the edition library as it goes. The edition id and a background flag come
 * from the worker's input data. The worker finds the edition in the catalog feed, asks the library
 * for its asset list, then starts one async download per asset and waits for all of them. Those
 * coroutines share an atomic counter and an atomic success flag, and once the edition is found,
 * each exit path sends a final progress update with the flag false.
 */
package com.altero.pugpigbolt.domain

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.altero.pugpigbolt.App
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive

class EditionDownload(appContext: Context, workerParams: WorkerParameters):
        CoroutineWorker(appContext, workerParams) {

    /**
     * Read at construction, so a missing "identifier" key makes the !! throw before doWork can
     * run.
     */
    val identifier = workerParams.inputData.getString("identifier")!!

    /**
     * Selects the background or foreground analytics events at start and on completion; false when
     * the key is absent.
     */
    val isBackground = workerParams.inputData.getBoolean("is_background", false)

    override suspend fun doWork() = coroutineScope {


        App.getLog().i("Starting download for $identifier")

        val success = AtomicBoolean(true)
        try {
            // If the feed has no edition for this id, the worker fails at once with no progress
            // update.
            val edition = App.getCatalogFeed().getFeedByFeedId(identifier) ?: return@coroutineScope Result.failure()
            val count = AtomicInteger(0)

            // Marks the edition as downloading, with a placeholder of 0 of 1, before the asset
            // list is fetched.
            App.getEditionLibrary().updateProgress(edition.identifier, true, Pair(0, 1))

            val assets = App.getEditionLibrary().assetsFor(edition.identifier)

            when {
                assets == null -> {
                    App.getLog().i("Failed download for $identifier : couldn't get timeline")
                    App.getEditionLibrary().updateProgress(edition.identifier, false, Pair(0, 1))
                    Result.failure()
                }
                // Null is handled in the branch above, so this branch is reached only for an empty
                // list.
                assets.isNullOrEmpty() -> {
                    App.getLog().i("Failed download for $identifier : no assets")
                    App.getEditionLibrary().updateProgress(edition.identifier, false, Pair(0, 1))
                    Result.failure()
                }
                else -> {
                    if (isBackground)
                        App.getAnalytics().trackEditionBackgroundDownload(edition.identifier)
                    else
                        App.getAnalytics().trackEditionDownload(edition.identifier)

                    assets.map {
                        async {
                            try {
                                val response = App.getEditionLibrary().downloader.download(it)
                                // Only the status is needed, so the response is released right away
                                response.close()

                                // A response with a failing status does not increment the count
                                // and clears success, so the edition is not reported as completed.
                                if (response.isSuccessful) {
                                    // The counter is atomic because downloads finish on parallel
                                    // coroutines; the in-progress flag turns false once any asset
                                    // has failed or the coroutine is no longer active.
                                    App.getEditionLibrary().updateProgress(
                                            edition.identifier, success.get() && isActive, Pair(count.incrementAndGet(), assets.size))
                                } else {
                                    success.set(false)
                                }

                            } catch (e: Exception) {
                                // A thrown error is handled like a failing status, so this async
                                // completes normally and awaitAll still waits for the other
                                // assets.
                                success.set(false)
                                App.getLog().i("Failing download for $identifier : ${e.cause?.toString()
                                        ?: e.toString()}")
                            }
                        }
                    }.awaitAll()

                    // Always clears the in-progress flag; with 10 assets and 2 failures it sends 8
                    // of 10, and the worker then returns failure.
                    App.getEditionLibrary().updateProgress(edition.identifier, false, Pair(count.get(), assets.size))
                    if (success.get()){
                        App.getLog().i("Completed download for $identifier")

                        if (isBackground)
                            App.getAnalytics().trackEditionBackgroundDownloaded(edition.identifier)
                        else
                            App.getAnalytics().trackEditionDownloaded(edition.identifier)

                        Result.success()
                    }
                    else {
                        App.getLog().i("Failed download for $identifier")
                        Result.failure()
                    }
                }
            }
        } catch (e: Exception){
            App.getLog().i("Failed download for $identifier : ${e.cause?.toString()
                    ?: e.toString()}")
            success.set(false)
            // Uses the raw input id, because the edition lookup itself may be what threw.
            App.getEditionLibrary().updateProgress(identifier, false, Pair(0, 1))
            Result.failure()
        }


    }


}
