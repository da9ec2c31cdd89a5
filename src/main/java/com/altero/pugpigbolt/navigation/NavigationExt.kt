/*
 * Turns an incoming deep-link intent into in-app navigation, an external launch or an immediate
 * action, and reports whether it was handled. handleBoltDeepLink picks the deep-link source and
 * hands off to handleDeepLinkInternal. That function first tries a force_external custom tab, the
 * analytics handler, the consent provider and a proxy-to-remote URL rewrite. It then sorts the URI
 * by path into tab, feed, command or content cases. Most cases only fill navDirections or
 * launchIntent, which are applied at the end; commands such as logs, verify, buy and
 * pushpermissions act on their own and return early.
 */
package com.altero.pugpigbolt.navigation

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.navigation.NavController
import androidx.navigation.NavDirections

import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.NavGraphDirections
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.domain.BoltConfig.TabType
import com.altero.pugpigbolt.net.Auth
import com.altero.pugpigbolt.net.analytics.DeeplinkHandler
import com.altero.pugpigbolt.net.noxy.WebServer
import com.altero.pugpigbolt.ui.BaseActivity
import com.altero.pugpigbolt.ui.fragment.ContentGroupFragmentDirections
import com.altero.pugpigbolt.ui.fragment.FeedTimelineFragment
import com.altero.pugpigbolt.ui.fragment.LogFragment
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment
import com.altero.pugpigbolt.ui.fragment.SettingsFragment
import com.altero.pugpigbolt.ui.fragment.StorefrontGroupFragment
import com.altero.pugpigbolt.ui.fragment.TimelineGroupFragment
import com.altero.pugpigbolt.ui.fragment.WebViewFragment
import com.altero.pugpigbolt.ui.tabs.MultiStackNavController
import com.altero.pugpigbolt.ui.webview.WebViewHelper
import com.altero.pugpigbolt.util.IRunnableWith
import com.altero.pugpigbolt.util.StringUtils
import com.altero.pugpigbolt.util.UriUtils

import java.util.Locale

/**
 * Read by the /d/id- branch to pass a carousel-retention flag into the feed timeline bundle; the
 * source extra below is read by handleBoltDeepLink.
 */
const val EXTRA_DEEP_LINK_EDITION_RETAIN_CAROUSEL = "com.altero.pugpigbolt.navigation.EXTRA_DEEP_LINK_EDITION_RETAIN_CAROUSEL"
const val EXTRA_DEEP_LINK_SOURCE = "com.altero.pugpigbolt.navigation.EXTRA_DEEP_LINK_SOURCE"

/**
 * Can the [navDirections] be navigated to from the current [NavController] destination or the graph?
 */
fun NavController.canNavigate(navDirections: NavDirections): Boolean {
    // Checks the current destination's own actions first, then the graph's actions, so actions
    // defined at graph level also count. With no current destination, only the graph is consulted.
    return currentDestination?.getAction(navDirections.actionId) != null ||
            graph.getAction(navDirections.actionId) != null
}

/**
 * True only for an internally handled URI whose path is exactly /c/{command}. For example,
 * /c/signin matches "signin", but /c/signin/extra and /c/signin/ do not.
 */
fun Uri.isCommandDeepLink(command: String): Boolean {
    var uri = this
    // A local proxy URL is first mapped back to its source URL, so a command link served through
    // the local web server is matched like the remote one.
    if (WebServer.isProxyUrl(this) && App.getURLWriter() != null) {
        uri = Uri.parse(App.getURLWriter()!!.sourceURL(this.toString()))
    }
    return App.getConfig().shouldOpenInternally(uri) &&
            uri.path == "/c/$command"
}

/**
 * @return whether the intent was handled
 */
fun MultiStackNavController.handleBoltDeepLink(intent: Intent?): Boolean {
    // When the intent is null or carries no source extra, a source named "DeepLink" is used, so
    // later analytics calls always get a name.
    val source = intent?.getParcelableExtra<App.DeepLinkSource>(EXTRA_DEEP_LINK_SOURCE) ?: App.DeepLinkSource("DeepLink")
    return handleDeepLinkInternal(this, intent, source)
}

/**
 * Returns true once one step claims the URI. The order of the steps matters: force_external beats
 * every other handler, and the analytics and consent handlers run before any path routing.
 */
private fun handleDeepLinkInternal(controller: MultiStackNavController, intent: Intent?, source: App.DeepLinkSource): Boolean {
    if (intent == null) {
        return false
    }

    // An intent without data has nothing to route and counts as unhandled.
    val uri = intent.data ?: return false

    // The check only needs the force_external key to be present, so ?force_external with any
    // value, even empty, opens a custom tab.
    try {
        // Bolt URL format - any URL that contains the query parameter 'force_external'
        // regardless of domain, and regardless of if it is a configured 'force external'
        // string which could contain query parameters by default.
        if (uri.getQueryParameter("force_external") != null) {
            UriUtils.launchCustomTabActivityUri(controller.activity, uri)
            return true
        }
    } catch (e: UnsupportedOperationException) {
        // non-hierarchical queries will prevent getQueryParameter from working
        // so catch it and let it fail over to the other handling
    }

    // The analytics layer gets first refusal on the URI after force_external; if it consumes the
    // link, no navigation happens.
    if (App.getAnalytics().openUri(controller.activity, uri)) {
        return true
    }
    // The consent provider takes part only when it also implements DeeplinkHandler; other
    // providers are skipped.
    val consentProvider = App.INSTANCE.consentProvider
    if (consentProvider is DeeplinkHandler &&
        consentProvider.openUri(controller.activity, uri)
    ) {
        return true
    }

    // Change incoming local URLs to their original URLs
    if (WebServer.isProxyUrl(uri) && App.getURLWriter() != null) {
        // The rewritten URL is stored back into the intent, so the caller's intent also ends up
        // with the remote URL. If sourceURL gives null or empty, handling carries on with the
        // proxy URL unchanged.
        val sourceUrl = App.getURLWriter()!!.sourceURL(uri.toString())
        if (!sourceUrl.isNullOrEmpty()) {
            intent.data = Uri.parse(sourceUrl)
            // Run again with the new cleaned URL
            App.getLog().i("handling deeplink: rewrote local > remote %s", uri)
            // The recursive call repeats every earlier step, including force_external and the
            // analytics and consent handlers, against the remote URL.
            return handleDeepLinkInternal(controller, intent, source)
        }
    }

    App.getLog().i("handling deeplink %s", uri)

    // The branches below set at most these two results. At the end navDirections is applied first,
    // so launchIntent is only used when no directions were produced.
    var navDirections: NavDirections? = null
    var launchIntent: Intent? = null

    // A forced-external URL skips internal routing even when the config would open it internally,
    // and falls through to the mailto or external branch.
    val isForceExternalUrl = App.getConfig().isForcedExternalUrl(uri.toString())

    // A URI with no path is treated as an empty path, which lands in the non-content case below.
    val path = uri.path ?: ""

    // Configured to be handled internally?
    if (!isForceExternalUrl && App.getConfig().shouldOpenInternally(uri)) {
        when {
            // Root and shell pages only get logged; both results stay null, so the function
            // returns false for them.
            path == "" || path == "/" || path == "/index.html" || path == "/bolt_timeline.html" || path == "/bolt_storefront.html" ->
                App.getLog().i("non-content internal app open deeplink %s", uri)

            // Handles /t/{tab}/{path} and /following/{tab}/{path}. For example, "/t/news/top"
            // splits into ["", "t", "news", "top"], giving tab id "news" and path segment "top".
            path == "/t" || path.startsWith("/t/") ||
            path == "/following" || path.startsWith("/following/") -> {
                // /t/:tab
                val segments = path.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Bare /t or /following yields no tab id, so it reaches the unrecognised branch
                // and, with nothing set, ends up returning false.
                val tabId = segments.getOrNull(2)
                val tab = App.getConfig().tab(tabId)
                if (tabId != null && tab != null) {
                    val extraNavs = mutableListOf<NavDirections>()

                    // If the tab is in the currently configured tabs
                    val shouldSwitchTabs = tab in controller.menuTabs

                    when (tab.type) {
                        TabType.timeline,
                        TabType.following -> {
                            var timelinePath = segments.getOrNull(3)
                            val fragment = uri.encodedFragment

                            // For /following prefix the path with "my."
                            if (tab.type == TabType.following) {
                                // For example, /following/mine/sport gives timeline path
                                // "my.sport". A missing segment stays null.
                                timelinePath = timelinePath?.let { "my.$it" }
                            }

                            navDirections = TimelineGroupFragment.direction(
                                tab,
                                timelinePath,
                                fragment,
                                source.tabGroup,
                                source.filterGroup,
                                shouldSwitchTabs
                            )
                        }
                        TabType.storefront -> {
                            val subTab = segments.getOrNull(3)

                            navDirections = StorefrontGroupFragment.direction(
                                tab,
                                subTab,
                                shouldSwitchTabs
                            )
                        }
                        TabType.settings -> {
                            // The sub-setting screen goes into extraNavs, to be pushed on top of
                            // the settings root screen that is always navigated to first.
                            val settingType = segments.getOrNull(3)
                            // Get the nav directions for this setting
                            settingType?.let {
                                SettingsFragment
                                    .navDirection(
                                        tab,
                                        settingType,
                                        uri
                                    )?.let {
                                        // Add it to the list of nav intents we'll apply to the controller afterwards
                                        extraNavs.add(it)
                                    }
                            }

                            // Always include the top parent screen
                            navDirections = SettingsFragment.direction(tab, shouldSwitchTabs)
                        }
                        TabType.saved_timeline -> {
                            navDirections = SavedTimelineFragment.direction(tab, shouldSwitchTabs)
                        }
                        TabType.webview, TabType.unmanaged_webview -> {
                            navDirections = WebViewFragment.direction(
                                tab,
                                uri,
                                shouldSwitchTabs
                            )
                        }
                        else -> navDirections = null
                    }

                    navDirections?.let {
                        if (shouldSwitchTabs) {
                            // When switching tabs, only the direction's arguments are passed to
                            // selectTab, not the direction itself.
                            controller.selectTab(tab, true, it.arguments)
                        } else {
                            controller.setNavBarVisibility(false)
                            // Navigate to the top parent screen
                            controller.navigate(it)
                        }

                        if (extraNavs.isNotEmpty()) {
                            // Posting to the main looper defers the extra screens until the
                            // message being handled finishes, after the parent navigation above
                            // has been started, so they stack above it.
                            Handler(Looper.getMainLooper()).post {
                                extraNavs.forEach {
                                    controller.navigate(it)
                                }
                            }
                        }
                    }

                    App.getLog().i("timeline group deeplink %s", uri)
                    // Returns true whenever the tab id resolved to a configured tab, including a
                    // tab type that produced no directions.
                    return true
                } else {
                    App.getLog().i("unrecognised timeline group deeplink %s", uri)
                }
            }
            path.startsWith("/d/id-") -> {
                // /d/id-{feedid}
                val feedId = path.substring(6)
                if (feedId.isNotEmpty()) {
                    val retainCarousel = intent.getBooleanExtra(EXTRA_DEEP_LINK_EDITION_RETAIN_CAROUSEL, false)
                    navDirections = FeedTimelineFragment.createBundleForFeedId(
                        feedId,
                        source.tabGroup,
                        source.filterGroup,
                        retainCarousel
                    )
                }
            }
            // This case must come after "/d/id-", since when takes the first match and both paths
            // start with "/d/".
            path.startsWith("/d/") -> {
                // /d/{root path}
                val dynamicPath = path.substring(3)
                if (dynamicPath.isNotEmpty()) {
                    navDirections = FeedTimelineFragment.createDynamicBundle(
                        dynamicPath,
                        source.tabGroup,
                        source.filterGroup
                    )
                }
            }
            path.startsWith("/c/") -> {
                // /c/{command}
                val segments = path.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // For /c/buy/feed9 the segments are ["", "c", "buy", "feed9"], so command is "buy"
                // and payload is "feed9". Deeper segments are ignored.
                val command = segments.getOrNull(2)
                val payload = segments.getOrNull(3)

                if (command != null) {
                    when (command) {
                        "audioplayer" -> {
                            // Opening the player while it is already the current screen sets no
                            // directions, so the link is reported as unhandled.
                            val currentDestination = controller.currentDestination

                            if (currentDestination == null ||
                                currentDestination.id != R.id.audio_player_fragment
                            ) {
                                // Navigate to the audio player
                                navDirections = NavGraphDirections.actionGlobalAudioPlayer()
                            }
                        }
                        // if command 'logs' with the payload 'send', then send the logs.
                        // Otherwise simply redirect to the logs fragment
                        "logs" -> {
                            // The log action runs after a 500 ms delay, yet true is returned at
                            // once, before the logs are sent or shown.
                            Handler(Looper.getMainLooper()).postDelayed({
                                if (segments.getOrNull(3)?.equals("send", ignoreCase = true) == true) {
                                    LogFragment.sendLogsInfo(controller.activity, true)
                                } else {
                                    val directions = NavGraphDirections.actionGlobalLog()
                                    controller.navigate(directions)
                                }
                            }, 500)
                            return true
                        }
                        "timelineset" -> {
                            // Navigate to the given timeline set
                            payload?.let {
                                if (it.isNotEmpty()) {
                                    navDirections = NavGraphDirections.actionGlobalTimelineSet(it)
                                }
                            }
                        }
                        "signin" -> {
                            // When already authorised by a third party, nothing is set and the
                            // function returns false.
                            if (!App.getAuth().isAuthorisedByThirdParty) {
                                App.getAnalytics().trackLoginSelected(source.story, source.name)
                                navDirections = App.getAuth().getLoginNavDirections()
                            }

                            // If we're already authorised then this deep link is redundant
                        }

                        "register" -> {
                            navDirections = App.getAuth().getAuthRegisterNavDirections(controller.activity)
                        }

                        "analyticstracking" -> {
                            navDirections = NavGraphDirections.actionGlobalAnalyticsConsent()
                        }

                        "verify" -> {
                            // verify and buy act straight away and report handled; they navigate
                            // nowhere themselves.
                            App.getAuth().verifySubscriptions()
                            return true
                        }

                        "buy" -> {
                            App.buyFeedId(payload, true)
                            return true
                        }

                        "subscribe" -> {
                            // Any option other than iap or el, such as /c/subscribe/foo, is
                            // treated the same as no option and goes through the fallback below.
                            var option = segments.getOrNull(3)
                            // Only the 'iap' and 'el' options are recognised
                            option =
                                if (option == "iap" || option == "el") option else null

                            // No option: external link purchase if allowed,
                            // otherwise IAP if eligible.
                            if (option == null) {
                                // The external link is preferred over IAP. If neither is allowed,
                                // option stays null, nothing is set, and the function returns
                                // false.
                                if (App.getAuth().allowExternalPurchaseLink()) {
                                    option = "el"
                                } else if (App.getAuth().isEligibleForStoreSubscriptionPurchase()) {
                                    option = "iap"
                                }
                            }

                            if (option == "el") {
                                // The el option only produces a launch intent for the configured
                                // purchase URL with config query parameters added. It is started
                                // at the end of the function.
                                launchIntent = UriUtils.getLaunchUriIntent(
                                    WebViewHelper.injectConfigQueryParamsForUri(
                                        App.getConfig().externalLinkPurchaseURL
                                    ), false, false
                                )
                            } else if (option == "iap") {
                                navDirections = NavGraphDirections.actionGlobalSubscribe()
                            }
                        }

                        "pushpermissions" -> {
                            val pushDispatcher = App.getAnalytics().pushDispatcher
                            val activity = App.foregroundActivity()
                            // The preference defaults to true, so the first request is allowed
                            // even though Android reports no rationale before any request.
                            val firstRequest = App.getSharedPreferences().getBoolean("first_notification_permission_request", true)
                            val requestPermission = firstRequest ||
                                    ActivityCompat.shouldShowRequestPermissionRationale(
                                        activity,
                                        Manifest.permission.POST_NOTIFICATIONS
                                    )

                            // Without a push dispatcher, or when the foreground activity is not a
                            // BaseActivity, the command is reported as unhandled.
                            if (pushDispatcher != null && activity is BaseActivity) {
                                // A denied permission that may still be asked for triggers the
                                // system prompt. Otherwise, when already granted or permanently
                                // denied, the app's system settings page is opened.
                                if (ActivityCompat.checkSelfPermission(
                                        activity,
                                        Manifest.permission.POST_NOTIFICATIONS
                                    ) == PackageManager.PERMISSION_DENIED && requestPermission
                                ) {
                                    // Directly ask for push dispatcher permission
                                    pushDispatcher.requestPermission(activity)
                                } else {
                                    // This local intent shadows the function parameter and only
                                    // serves to open the app details settings screen.
                                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    intent.data = Uri.parse("package:" + activity.packageName)
                                    activity.startActivity(intent)
                                }
                                return true
                            }
                            return false
                        }

                        "onboarding" -> {
                            navDirections = NavGraphDirections.actionGlobalOnboarding()
                                .setSlideIn(true)
                        }

                        "search" -> {
                            // The raw encoded query is carried over unchanged. For example,
                            // /c/search?q=cats loads bolt_search.html?q=cats, and without a query
                            // the page loads with none.
                            var query = uri.encodedQuery
                            query =
                                if (query != null) "?$query" else ""

                            navDirections = NavGraphDirections
                                .actionGlobalWebContent(App.INSTANCE.sourceBaseUrl + "/bolt_search.html" + query, "Search")
                                .setTitle(StringUtils.getLocalisableString(R.string.screen_title_search))
                                .setAnalyticsScreenName("/search")
                                .setBackgroundColour(App.getTheme().search_backgroundColour)
                                .setToolbarTintColour(App.getTheme().search_toolbar_tintColour)
                                .setToolbarBackgroundColour(App.getTheme().search_toolbar_backgroundColour)
                                .setToolbarFont("search_toolbar_titleFont")
                        }

                        "voucher" -> {
                            // With a code in the path, the code is submitted directly. Without
                            // one, the voucher entry screen is opened instead.
                            if (!payload.isNullOrEmpty()) {
                                val pugpigVoucherAuthConfig = App.getAuth().pugpigVoucherAuthConfig
                                // The code is sent under the first parameter name of the voucher
                                // auth config; an empty name skips redemption.
                                val fieldName = pugpigVoucherAuthConfig.params.first()

                                if (!fieldName.isNullOrEmpty()) {
                                    App.getLog().i("Redeeming code on deeplink '%s'", payload)
                                    // redirect_url is read before the asynchronous request so the
                                    // callback can open it after a successful redemption.
                                    val redirectUrl = uri.getQueryParameter("redirect_url")

                                    // attempt to submit the voucher code
                                    App.getAuth().submitVoucherCodeRequest(
                                        hashMapOf(
                                            fieldName to payload
                                        ),
                                        IRunnableWith { result ->
                                            if (result.first) {
                                                App.getLog().i("Successful redemption of code on deeplink")
                                                App.getAnalytics().trackVoucherRedemptionSuccess(payload)
                                                App.INSTANCE.toastManager.showToast("voucher_redeemed")
                                                if (!redirectUrl.isNullOrEmpty()) {
                                                    App.getLog().i("Loading redirect url '%s' after voucher code redemption", redirectUrl)
                                                    UriUtils.launchUri(controller.activity, Uri.parse(redirectUrl), true)
                                                }
                                            } else {
                                                App.getLog().i("Failed redemption of code on deeplink: %s", result.second)
                                                App.getAnalytics().trackVoucherRedemptionFail(payload)
                                                // When Auth has no user-facing text for the error, a
                                                // generic localised auth error message is shown
                                                // instead.
                                                val message = Auth.getUserFacingMessage(result.second)
                                                    ?: StringUtils.getLocalisableString(R.string.pugpig_autherror_unknown)

                                                App.INSTANCE.toastManager.showToast(
                                                    "voucher_redeem_failed",
                                                    message
                                                )
                                            }
                                        })
                                }
                            } else {
                                // No payload exists so use default handling
                                navDirections = App.getAuth().getVoucherCodeNavDirections()
                            }
                        }
                        // Unrecognised
                        else -> {
                            // An unknown command under an internal domain is reported as unhandled
                            // rather than opened as content.
                            return false
                        }
                    }
                }
            }
            // We know this belongs to the app itself - don't leave.
            // But it's not been explicitly handled as a tab or special
            // case above so assume it's a piece of content
            else -> {
                // Any other internal path is opened as content, with the full URI as the URL and
                // "/Deeplink" as the source screen.
                App.getLog().i("opening deeplink content %s", uri)
                navDirections =
                    ContentGroupFragmentDirections.actionGlobalContentGroup()
                        .setUrl(uri.toString()).setSourceScreen("/Deeplink")
            }
        }
    } else if ("mailto".equals(uri.scheme, ignoreCase = true)) {
        // Open mailto links externally
        UriUtils.launchUri(controller.activity, uri, true)
        // A mailto link is launched outside the app and counts as handled.
        return true
    } else {
        // Unrecognised or generic URL

        val canGoExternally = !uri.toString().lowercase(Locale.ROOT).startsWith(App.getNoxyBaseUrl().lowercase(Locale.ROOT))

        // URLs under the local server base URL, compared case-insensitively, are never launched
        // externally, and end up returning false.
        if (canGoExternally) {
            // The force-external flag is passed on so the launch intent can treat the URL as
            // forced external.
            launchIntent = UriUtils.getLaunchUriIntent(
                uri,
                isForceExternalUrl,
                false
            )

            // If the intent has self-resolved that means it was blocked
            launchIntent?.let {
                // The external open is tracked only when an intent was actually built, using the
                // source's name and story.
                App.getAnalytics().trackExternalLinkOpened(
                    uri.toString(),
                    source.name,
                    source.story,
                    null,
                    null,
                    null
                )
                App.getLog().i("opening deeplink externally %s", uri)
            } ?: run {
                App.getLog().i("opening deeplink externally aborted (self opening) %s", uri)
            }
        }
    }

    // Directions take precedence; a launch intent is started only when no directions were set.
    navDirections?.let {
        controller.navigate(it)
        return true
    }

    launchIntent?.let {
        controller.activity.startActivity(it)
        return true
    }

    // Reached when no branch produced directions or an intent, for example root pages, an
    // already-open audio player or a voucher redemption in progress.
    return false
}
