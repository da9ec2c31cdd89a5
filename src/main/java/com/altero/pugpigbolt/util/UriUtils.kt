package com.altero.pugpigbolt.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.altero.pugpigbolt.App

object UriUtils {
    /** Opens [uri] outside the app (in a browser), even when the app itself could take it. */
    @JvmStatic
    fun launchCustomTabActivityUri(activity: Activity, uri: Uri) {
        launchUri(activity, uri, true)
    }

    /**
     * A view intent for [uri], or null when it would resolve back to this app: if the app is among
     * the handlers, [forceExternal] aims the intent at another handler, and without one (or
     * without [forceExternal]) the result is null. [newTask] starts it in a new task.
     */
    @JvmStatic
    fun getLaunchUriIntent(uri: Uri, forceExternal: Boolean, newTask: Boolean): Intent? {
        val context = App.getContext()
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val handlers = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        if (handlers.any { it.activityInfo.packageName == context.packageName }) {
            val other = handlers.firstOrNull { it.activityInfo.packageName != context.packageName }
            if (!forceExternal || other == null) {
                return null
            }
            intent.setPackage(other.activityInfo.packageName)
        }
        return intent
    }

    /** Starts the view intent for [uri] from [activity]; nothing happens when it would self-resolve. */
    @JvmStatic
    fun launchUri(activity: Activity, uri: Uri, forceExternal: Boolean) {
        val intent = getLaunchUriIntent(uri, forceExternal, false) ?: return
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            App.getLog().w("no app can open %s", uri)
        }
    }
}
