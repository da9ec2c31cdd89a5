package com.altero.pugpigbolt.domain

import org.json.JSONObject

/** The result of a catalog feed load: [FeedSuccess] with its feeds, or [FeedFailure] (feeds null). */
sealed class FeedResult(@JvmField val feeds: List<FeedReference>?) {
    fun <R> fold(onSuccess: (List<FeedReference>) -> R, onFailure: (FeedFailure) -> R): R = when (this) {
        is FeedSuccess -> onSuccess(feeds!!)
        is FeedFailure -> onFailure(this)
    }

    /** The same kind of result with only the feeds whose identifier is [feedId]. */
    fun filteredById(feedId: String?): FeedResult = when (this) {
        is FeedSuccess -> FeedSuccess(feeds!!.filter { it.identifier == feedId }, metadata)
        is FeedFailure -> this
    }
}

class FeedSuccess(feeds: List<FeedReference>, @JvmField val metadata: JSONObject) : FeedResult(feeds) {
    override fun toString() = "FeedSuccess($feeds)"
}

/**
 * feeds is always null for a failure; code defaults to 0 when none is given.
 */
data class FeedFailure(val type: Type, val code: Int = 0, val errorDescription: String? = null) : FeedResult(null) {
    enum class Type { RESPONSE_FAILED, RESPONSE_UNSUCCESSFUL, NO_FEEDS }
}
