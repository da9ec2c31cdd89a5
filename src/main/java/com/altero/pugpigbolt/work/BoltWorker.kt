package com.altero.pugpigbolt.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.altero.pugpigbolt.App
import java.util.concurrent.TimeUnit

/**
 * The periodic background update: refreshes the catalog feed and downloads the newest edition
 * (the first feed with an edition URL; the catalog lists newest first) for reading offline.
 */
class BoltWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val catalog = App.getCatalogFeed()
        // The refreshed catalog arrives later; this run uses the one already loaded.
        catalog.update()
        val newest = catalog.synchronousState?.feeds?.firstOrNull { it.url != null }
        if (newest != null) {
            App.getEditionLibrary().download(newest.identifier, true)
        }
        return Result.success()
    }

    companion object {
        /** Schedules the update every 12 hours on a connected network (an existing schedule is kept). */
        @JvmStatic
        fun startBackgroundUpdate() {
            val request = PeriodicWorkRequestBuilder<BoltWorker>(12, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(App.getContext())
                .enqueueUniquePeriodicWork("bolt_background_update", ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
