package com.altero.pugpigbolt.domain

import com.altero.pugpigbolt.App
import java.net.URL
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

/**
 * One entry of the catalog feed. The feed is
 * {"feeds": [{"id": "e1", "url": "editions/e1.json", "groups": ["editions"],
 * "storeIdentifiers": {"googleplay": "sku", "amazon": "sku"}}, ...], "metadata": {...}},
 * listed newest first; "url" (the edition's asset list) is resolved against the feed's URL.
 */
class FeedReference(
    val identifier: String,
    val url: HttpUrl?,
    val groups: List<String>,
    @JvmField val storeIdentifiers: Map<String, String>
) {
    /**
     * String templates and logs show only the id.
     */
    override fun toString() = identifier

    companion object {
        /** A group name with this prefix, e.g. "authorised:editions", keeps only authorised feeds. */
        private const val AUTHORISED_PREFIX = "authorised:"

        /** The feeds in the catalog JSON, or null when it has no "feeds" array. Entries without an id are skipped. */
        @JvmStatic
        fun feedsFromJSON(baseUrl: URL?, json: JSONObject): List<FeedReference>? {
            // Null tells a catalog without a "feeds" array apart from one with an empty array.
            val feeds = json.optJSONArray("feeds") ?: return null
            // Null when there is no base URL or it is not http(s); links must then be absolute.
            val base = baseUrl?.toHttpUrlOrNull()
            return (0 until feeds.length()).mapNotNull { i ->
                val feed = feeds.optJSONObject(i) ?: return@mapNotNull null
                // An entry with a missing or empty id is skipped.
                val id = feed.optString("id").ifEmpty { return@mapNotNull null }
                val link = feed.optString("url")
                val groups = feed.optJSONArray("groups")
                val stores = feed.optJSONObject("storeIdentifiers")
                FeedReference(
                    id,
                    if (link.isEmpty()) null else base?.resolve(link) ?: link.toHttpUrlOrNull(),
                    (0 until (groups?.length() ?: 0)).map { groups!!.optString(it) },
                    stores?.let { s -> s.keys().asSequence().associateWith { s.optString(it) } } ?: emptyMap()
                )
            }
        }

        /**
         * The feeds of a group in catalog order; a group named with [AUTHORISED_PREFIX] keeps only
         * the feeds that Auth.isAuthorisedForFeed allows.
         */
        @JvmStatic
        fun filteredAuthorisedOrderedFeeds(feeds: List<FeedReference>, groupName: String): List<FeedReference> {
            val authorisedOnly = groupName.startsWith(AUTHORISED_PREFIX)
            // "authorised:editions" selects group "editions" with the auth check; "editions"
            // selects the same group without it.
            val group = groupName.removePrefix(AUTHORISED_PREFIX)
            return feeds.filter {
                group in it.groups && (!authorisedOnly || App.getAuth().isAuthorisedForFeed(it.identifier))
            }
        }

        /**
         * Called when the catalog changes. No settings screen of this program keeps its own order
         * of feeds (groups are read in catalog order), so there is nothing to refresh.
         */
        @JvmStatic
        fun refreshSettingsFeedOrder() {
        }
    }
}
