package com.altero.pugpigbolt.viewmodel

import com.altero.pugpigbolt.util.JSONUtils

/**
 * A saved scroll position for a page, kept in UserDefaults under [userDefaultsKeyPrefix] plus the
 * page key, as JSON: {"position": <offset>, "timestamp": <ms since epoch when saved>}.
 * A position saved more than [LIFETIME_MS] ago has expired; one without a timestamp (e.g. "{}")
 * counts as expired.
 */
class ScrollPosition(json: String) {
    private val timestamp: Long = JSONUtils.parse(json).optLong("timestamp", 0L)

    val hasExpired: Boolean
        get() = System.currentTimeMillis() - timestamp > LIFETIME_MS

    companion object {
        @JvmStatic
        val userDefaultsKeyPrefix = "com.altero.pugpigbolt.scrollposition."

        private const val LIFETIME_MS = 24L * 60 * 60 * 1000
    }
}
