package com.altero.pugpigbolt.net

/** Caching behaviour for requests. */
enum class CachePolicy {
    /** Always fetch from network; never serve cached responses. */
    IGNORE_CACHE,

    /**
     * Use a fresh cache entry when available; fall back to the network when the
     * entry is missing or stale. Stale entries revalidate over the network.
     */
    HTTP_STANDARD,

    /**
     * Like [HTTP_STANDARD], but a cached entry may still be served when the
     * network fetch fails.
     */
    HTTP_STANDARD_STALE_FALLBACK,

    /**
     * Serve the cached entry (fresh or stale) while revalidating in the
     * background if the entry is stale or missing.
     */
    STALE_WHILE_REVALIDATE
    /**
     * The semicolon is required because members follow the constant list.
     */
    ;

    /**
     * Whether a cached entry may be returned without a network fetch; only STALE_WHILE_REVALIDATE
     * accepts a stale entry.
     */
    fun canServe(stale: Boolean): Boolean = when (this) {
        IGNORE_CACHE -> false
        HTTP_STANDARD -> !stale
        HTTP_STANDARD_STALE_FALLBACK -> !stale
        STALE_WHILE_REVALIDATE -> true
    }

    /** Serve cached content when a network fetch fails. */
    val canServeIfError: Boolean
        get() = when (this) {
            IGNORE_CACHE -> false
            HTTP_STANDARD -> false
            HTTP_STANDARD_STALE_FALLBACK -> true
            // False even though stale entries are served, since they are served before any fetch
            // can fail.
            STALE_WHILE_REVALIDATE -> false
        }

    /**
     * IGNORE_CACHE never revalidates because it never consults the cache; the rest revalidate
     * exactly when stale.
     */
    fun shouldRevalidate(stale: Boolean): Boolean = when (this) {
        IGNORE_CACHE -> false
        HTTP_STANDARD -> stale
        HTTP_STANDARD_STALE_FALLBACK -> stale
        STALE_WHILE_REVALIDATE -> stale
    }
}
