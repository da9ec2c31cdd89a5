/*
 * Downloads a catalog feed document and publishes the parsed result both as LiveData and as a
 * field that can be read directly. Construction starts a stale-while-revalidate download with two
 * callbacks, and update() issues a plain download later. Every response goes through handleUpdate
 * while updateLock is held; it turns the JSON into a FeedSuccess or FeedFailure and passes it to
 * setState, which applies it on the main thread. Lookups by feed id or by group wait on the
 * LiveData for its first state, and suspend wrappers expose them to coroutines. When the host
 * cannot be resolved, awaitValidatedConnection waits up to a timeout for a validated network
 * before retrying once.
 */
package com.altero.pugpigbolt.domain

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.altero.pugpig.util.URLUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.net.CachePolicy
import com.altero.pugpigbolt.net.NewDownloader
import com.altero.pugpigbolt.util.HttpUtils
import com.altero.pugpigbolt.util.IRunnableWith
import com.altero.pugpigbolt.util.JSONUtils
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Response
import org.json.JSONObject

class CatalogFeed(val feedUrl: HttpUrl, private val downloader: NewDownloader) {
    /**
     * The URL must convert to an OkHttp HttpUrl; toHttpUrlOrNull returns null for a URL that is
     * not http or https, and the !! then throws.
     */
    constructor(feedUrl: URL, downloader: NewDownloader) : this(feedUrl.toHttpUrlOrNull()!!, downloader)

    private val _state = MutableLiveData<FeedResult>()
    val state: LiveData<FeedResult>
        get() = _state
    /**
     * Holds the same value as state, but only once setState's posted runnable has run on the main
     * thread. It is null until then, and it is read from downloader callback threads.
     */
    var synchronousState: FeedResult? = null
    /**
     * Hash of the last body that was parsed, and 0 before any. handleUpdate uses it to skip
     * reparsing an identical body while a success is already shown.
     */
    private var responseHash: Int = 0

    // Lock to prevent multiple sources from updating the state at the same time
    private val updateLock = ReentrantLock()

    init {
        App.getLog().d("CatalogFeed starting")
        // The first lambda handles the initial result. The second, whose logs call it the async
        // update, handles the later revalidated result.
        downloader.download(
            feedUrl,
            null,
            CachePolicy.STALE_WHILE_REVALIDATE,
            null,
            { response, exception ->
                if (response == null && exception is UnknownHostException) {
                    // Reached only when nothing came back and the failure was a host lookup, which
                    // usually means there is no network yet.
                    App.getLog().w("CatalogFeed: nothing available on startup and no network; awaiting connection for 2000ms")
                    awaitValidatedConnection(2000L, { connected ->
                        if (connected) {
                            App.getLog().d("CatalogFeed: retrying...")
                            // Invoke ourselves again; we did awaitValidatedConnection() so this
                            // time we should not get another UnknownHostException
                            update()
                        } else {
                            App.getLog().w("CatalogFeed: unavailable; can't connect to network")
                            // Fallback: No more retries, and no subsequent feed updates, but
                            // at least a failure updates the UI.
                            updateLock.withLock {
                                // This failure is final for this instance; nothing here schedules
                                // another download.
                                setState(
                                    FeedFailure(
                                        FeedFailure.Type.RESPONSE_FAILED,
                                        errorDescription = exception.localizedMessage
                                    )
                                )
                            }
                        }
                    })
                } else {
                    updateLock.withLock {
                        // This call is made while updateLock is held, so any other callback
                        // waiting for the lock also waits for it to return.
                        App.awaitReady()
                        if (response != null) {
                            handleUpdate(response)
                        } else {
                            setState(
                                FeedFailure(
                                    FeedFailure.Type.RESPONSE_FAILED,
                                    errorDescription = exception?.localizedMessage
                                )
                            )
                        }
                    }
                }
            }, { response, exception ->
                updateLock.withLock {
                    App.awaitReady()
                    // A null response leaves the state unchanged; any exception is handled below,
                    // outside the lock.
                    if (response != null)
                        handleUpdate(response)
                }
                // Only an UnknownHostException leads to a retry, and the retry is a single
                // update() call.
                exception?.let {
                    if (it is UnknownHostException) {
                        App.getLog().w("CatalogFeed: Asynch update awaiting connection for 2000ms")
                        awaitValidatedConnection(2000L, { connected ->
                            if (connected) {
                                App.getLog().d("CatalogFeed: Async update retrying...")
                                // Invoke ourselves again; we did awaitValidatedConnection() so this
                                // time we should not get another UnknownHostException
                                update()
                            } else {
                                App.getLog().w("CatalogFeed: Async uppdate unavailable; can't connect to network")
                            }
                        })
                    } else {
                        App.getLog().w("CatalogFeed: Async update failed %s", it.localizedMessage)
                    }
                }
            })
    }

    /**
     * Uses no cache policy and no second callback. update()'s own failures never call
     * awaitValidatedConnection, so a retry cannot loop.
     */
    fun update() {
        downloader.download(feedUrl, null, null, null, { response, exception ->
            updateLock.withLock {
                App.awaitReady()
                if (response != null) {
                    handleUpdate(response)
                } else if (exception != null) {
                    App.getLog().w("CatalogFeed: Failed to update %s", exception.localizedMessage)
                    // An existing success is kept, for example one from a predownloaded feed, and
                    // only a state that is not a success is replaced by the error.
                    if (synchronousState is FeedSuccess) {
                        // If the library was populated from predownloaded file, continue to
                        // display that rather than showing an error.
                        // If we failed to fetch a state from the network, or if live update failed,
                        // something is wrong with our network, server or content, so don't keep
                        // trying (as opposed to a connection issue, which we've handled above).
                        // Fallback: Subsequent feed updates will be done if the app
                        // restarts and an actual network update succeeds.
                    } else {
                        setState(
                            FeedFailure(
                                FeedFailure.Type.RESPONSE_FAILED,
                                errorDescription = exception.localizedMessage
                            )
                        )
                    }
                }
            }
        }, null)
    }

    private fun handleUpdate(response: Response) {
        // A 304 means the cached copy is still current, so the state is left alone; the response
        // is closed to release its connection.
        if (response.code == 304) {
            App.getLog().d("CatalogFeed got 304")
            response.close()
            return
        }
        if (!response.isSuccessful) {
            // As with a failed request, an error status never replaces an existing success.
            if (synchronousState !is FeedSuccess) {
                // A response with no reason phrase, as HTTP/2 responses have, falls back to
                // HttpUtils' text for the code.
                setState(
                    FeedFailure(
                        FeedFailure.Type.RESPONSE_UNSUCCESSFUL, response.code,
                        if (response.message.length > 0) response.message else HttpUtils.httpStatusFromCode(
                            response.code
                        )
                    )
                )
            }
            response.close()
            return
        }

        // string() reads the whole body, after which the response can be closed.
        val body = response.body?.string()
        response.close()
        // Example: if two downloads return the same body text while a FeedSuccess is shown, the
        // hashes match, only "unchanged" is logged and setState is not called.
        if (synchronousState is FeedSuccess && body != null && body.hashCode() == responseHash) {
            App.getLog().d("CatalogFeed unchanged")
        } else {
            // Stays NO_FEEDS when the body is null or feedsFromJSON returns null or an empty list.
            // responseHash is still updated in that case.
            var result: FeedResult = FeedFailure(FeedFailure.Type.NO_FEEDS)
            if (body != null) {
                responseHash = body.hashCode()
                val json = JSONUtils.parse(body)
                val feeds =
                    FeedReference.feedsFromJSON(URLUtils.URLWithString(response.request.url.toString()), json)
                val metadata = json.optJSONObject("metadata")
                if (!feeds.isNullOrEmpty())
                    // A feed document without a metadata object gets an empty JSONObject.
                    result = FeedSuccess(feeds, metadata ?: JSONObject())
            }
            setState(result)
        }
    }

    private fun setState(state: FeedResult) {
        // LiveData.value may only be set on the main thread. synchronousState is set in the same
        // runnable so both stay equal, which means a check of synchronousState made before the
        // post runs still sees the old value.
        Handler(Looper.getMainLooper()).post {
            synchronousState = state
            _state.value = state
            // These side effects run on every applied state, including the repeats sent by
            // forceRefresh.
            App.getAuth().storeRefreshProducts()
            FeedReference.refreshSettingsFeedOrder()
            App.getLog().d("CatalogFeed set has changed to %s", synchronousState.toString())
        }
    }

    fun forceRefresh() {
        // Re-posts the current value so observers and the side effects in setState run again; it
        // does nothing before the first state exists.
        _state.value?.let(::setState)
    }

    fun getFeedByFeedId(feedId: String?, onCompletion: IRunnableWith<FeedReference?>) {
        // A null id completes at once with null and does not wait for a state.
        if (feedId == null) {
            onCompletion.run(null)
            return
        }

        // Waits for the first available state, then reports the matching feed once
        val observer = object : Observer<FeedResult> {
            // observeForever delivers the current value immediately if one exists; otherwise this
            // waits for the first one, then detaches so it fires only once.
            override fun onChanged(value: FeedResult) {
                state.removeObserver(this)
                // Reads synchronousState rather than value; setState assigns it before
                // _state.value, so the two match.
                onCompletion.run(getFeedByFeedIdSynchronously(feedId))
            }
        }
        // observeForever must be called on the main thread, so calls from other threads are posted
        // there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { state.observeForever(observer) }
        } else {
            state.observeForever(observer)
        }
    }

    fun getFeedByFeedIdSynchronously(feedId: String?): FeedReference? {
        // A success yields its first match or null, and a failure or no state yields null.
        return synchronousState?.filteredById(feedId)?.fold({ if (it.isNotEmpty()) it[0] else null }, { null })
    }

    private fun getFilteredAuthorisedOrderedFeedsForGroup(
        groupName: String?,
        onCompletion: IRunnableWith<List<FeedReference>>
    ) {
        if (groupName == null) {
            onCompletion.run(emptyList())
            return
        }

        // Waits for the first available state, then reports the group's feeds once
        val observer = object : Observer<FeedResult> {
            override fun onChanged(value: FeedResult) {
                state.removeObserver(this)
                // A FeedFailure gives an empty list; a success is filtered to the group's
                // authorised feeds in order.
                onCompletion.run(
                    value.fold(
                        { feeds -> FeedReference.filteredAuthorisedOrderedFeeds(feeds, groupName) },
                        { emptyList() })
                )
            }
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post {
                state.observeForever(observer)
            }
        } else {
            state.observeForever(observer)
        }
    }

    suspend fun getFilteredAuthorisedOrderedFeedsForGroup(groupName: String?): List<FeedReference> {
        // Suspends until the LiveData has a state; if no state ever arrives, the coroutine never
        // resumes.
        return suspendCoroutine { continuation ->
            getFilteredAuthorisedOrderedFeedsForGroup(
                groupName, object : IRunnableWith<List<FeedReference>> {
                    override fun run(feeds: List<FeedReference>) {
                        continuation.resume(feeds)
                    }
                }
            )
        }
    }

    suspend fun getFeedByFeedId(feedId: String?): FeedReference? {
        // The coroutine resumes with null at once for a null id, and otherwise after the first
        // state arrives.
        return suspendCoroutine { continuation ->
            getFeedByFeedId(feedId, object : IRunnableWith<FeedReference?> {
                override fun run(feed: FeedReference?) {
                    continuation.resume(feed)
                }
            })
        }
    }

    private fun awaitValidatedConnection(timeoutMillis: Long, onResult: (Boolean) -> Unit) {
        val connectivityManager =
            App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // Fast path: if the active network is already validated, the result is true at once, on
        // the caller's thread.
        if (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true) {
            onResult(true)
            return
        }
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val mainHandler = Handler(Looper.getMainLooper())
        // lateinit is needed because the network callback refers to timeoutRunnable before it is
        // assigned. It is assigned before registration, so the callback never sees it unset.
        lateinit var timeoutRunnable: Runnable
        // Ensures onResult runs at most once. It is guarded by networkRequest, which serves as the
        // lock shared by the callback, the timeout and the posting step.
        var callbackInvoked = false

        // Either we see validation and call back, or we don't in which case we obey the timeout
        // and return false after waiting that long. Delete the network callback in either case.
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                synchronized(networkRequest) {
                    if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) && !callbackInvoked) {
                        callbackInvoked = true
                        mainHandler.removeCallbacks(timeoutRunnable)
                        connectivityManager.unregisterNetworkCallback(this)
                        // onResult runs on the background executor, not the main thread, so a
                        // retried update() does not start from the main looper.
                        App.INSTANCE.backgroundExecutor.execute { onResult(true) }
                    }
                }
            }
        }

        // Timeout: Make sure onResult only gets called once, then clean up
        timeoutRunnable = Runnable {
            synchronized(networkRequest) {
                if (!callbackInvoked) {
                    callbackInvoked = true
                    // On timeout the callback is unregistered, so a validation that arrives later
                    // cannot call onResult a second time.
                    connectivityManager.unregisterNetworkCallback(networkCallback)
                    App.INSTANCE.backgroundExecutor.execute { onResult(false) }
                }
            }
        }

        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
        // If validation arrived during registration, callbackInvoked is already true and the
        // timeout is never posted, because removeCallbacks ran before there was anything to
        // remove.
        synchronized(networkRequest) {
            if (!callbackInvoked) {
                mainHandler.postDelayed(timeoutRunnable, timeoutMillis)
            }
        }
    }

}
