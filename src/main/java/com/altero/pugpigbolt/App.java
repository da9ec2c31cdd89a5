/*
 * A single enum instance builds the app's shared services once per process and hands them out
 * through static getters, which return null until init has set them. init runs while holding a
 * fair lock. It loads the active configuration bundle, falling back to the stock one, and creates
 * analytics, consent, ad and paywall providers from that config. It then wires a cookie-aware
 * downloader with its cache, edition library and catalog feed, and starts a local web server from
 * which the source and local base URLs are derived. Finally it releases the lock and broadcasts
 * AppIsReady. Other threads call awaitReady to wait for that point, persisted settings go through
 * the UserDefaults shared preferences under fixed keys, and deep links are routed to the tab
 * container together with a parcelable DeepLinkSource.
 */
package com.altero.pugpigbolt;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.domain.AudioDownloadManager;
import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.util.AudioPreferences;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.android.Device;
import com.altero.pugpigbolt.android.ReviewManager;
import com.altero.pugpigbolt.android.SandboxReset;
import com.altero.pugpigbolt.android.Share;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.CatalogFeed;
import com.altero.pugpigbolt.domain.EditionLibrary;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.Session;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.domain.ZephrPaywallParameters;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.Cache;
import com.altero.pugpigbolt.net.DownloaderCookieManager;
import com.altero.pugpigbolt.net.NewDownloader;
import com.altero.pugpigbolt.net.ads.AdProvider;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.net.consent.ConsentProvider;
import com.altero.pugpigbolt.net.firebase.AppFirebase;
import com.altero.pugpigbolt.net.firebase.AppFirebaseMessagingService;
import com.altero.pugpigbolt.net.noxy.WebServer;
import com.altero.pugpigbolt.net.paywall.MeteredPaywallManager;
import com.altero.pugpigbolt.net.paywall.PaywallManager;
import com.altero.pugpigbolt.net.paywall.StandardPaywallManager;
import com.altero.pugpigbolt.net.paywall.ZephrPaywallManager;
import com.altero.pugpigbolt.net.tokenmigrator.TokenMigrator;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.toast.ToastManager;
import com.altero.pugpigbolt.ui.tooltips.TooltipManager;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.ClassUtils;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.MatcherExtKt;
import com.altero.pugpigbolt.util.PersistentKVStore;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.viewmodel.ScrollPosition;
import com.altero.pugpigbolt.work.BoltWorker;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * A one-constant enum gives a single instance that Java creates on first use and that
 * serialisation cannot duplicate; the static helpers below all reach their state through INSTANCE.
 */
public enum App
{
	INSTANCE;

	/**
	 * setActiveBundle always builds the light theme; darkTheme is only built when the config has a
	 * darkmode settings item, and getTheme chooses between the two.
	 */
	private BoltTheme theme;
	private BoltTheme darkTheme;
	private BoltConfig config;
	private DownloaderCookieManager cookieManager;
	private NewDownloader downloader;
	private EditionLibrary editionLibrary;
	private CatalogFeed catalogFeed;
	private Device device;
	/**
	 * Held weakly so a destroyed activity can still be collected; once that happens the getters
	 * return null rather than a stale activity.
	 */
	private WeakReference<Activity> foregroundActivity;
	private WeakReference<Activity> topmostActivity;
	/**
	 * Doubles as the initialised marker: init does its work only while this is null.
	 */
	private Context applicationContext;
	private Log log;
	private LocalBroadcastManager localBroadcastManager;
	private URLRewriter urlRewriter;
    /**
     * Replaced by a fresh dispatcher in addAnalyticsProviders; its pushDispatcher is set by the
     * first matching Push provider and never overwritten afterwards.
     */
    private AnalyticsDispatcher analytics;
	private AdProvider adProvider;
	/**
	 * Set by init to the same local server URL as localBaseUrl; null before that.
	 */
	private String noxyBaseUrl;
	/**
	 * Points at the embedded web server, while sourceBaseUrl is https plus the configured live
	 * domain; the URLRewriter built in init maps the source base to the local one.
	 */
	public String localBaseUrl;
	public String sourceBaseUrl;
	private String boltTimelineHtmlUrl;
	private String boltStorefrontHtmlUrl;
	private String boltPropertiesUrl;
	private AudioPreferences audioPreferences;
	private Session session;
	private Share share;
	private BroadcastReceiver languageChangeReceiver;
	private PaywallManager paywallManager;
	private Auth auth;
	/**
	 * Filled once in init from the config's customModules; getTokenMigrators hands out an
	 * unmodifiable copy.
	 */
	private final ArrayList<TokenMigrator> tokenMigrators = new ArrayList<>();

	/**
	 * Set by addConsentProvider during analytics setup; when it stays null, init loads the ad
	 * provider without checking consent.
	 */
	public ConsentProvider consentProvider;

	/**
	 * Static cache of the notification permission state, filled lazily from preferences or
	 * overwritten by updateNotificationStatus.
	 */
	private static String activeNotificationState = null;
	/**
	 * Last result of getBoltTimelineOrStorefrontVersion, which may be null; the memoized getter
	 * substitutes "???" for null.
	 */
	private static String memoizedBoltTimelineOrStorefrontVersion = null;

	public TooltipManager tooltipManager;
	public ToastManager toastManager;
	/**
	 * Backed by webstore.json in internal storage; getFollowingUrl reads saved tag data from it
	 * under keys of the form /my/<tag>.
	 */
	public PersistentKVStore kvStore;
	/**
	 * Set to true only by sendInstalledVersionEvents, when no last-installed version name was
	 * stored.
	 */
	public boolean isFirstOpen;

	/**
	 * init appends these to sourceBaseUrl to form the timeline and storefront page URLs.
	 */
	public static final String BOLT_TIMELINE_PATH = "/bolt_timeline.html";
	public static final String BOLT_STOREFRONT_PATH = "/bolt_storefront.html";

	/**
	 * Four shared worker threads, all named by createBackgroundThread; init uses the pool to clean
	 * up expired scroll positions.
	 */
	public final Executor backgroundExecutor = Executors.newFixedThreadPool(4, App::createBackgroundThread);

	/**
	 * One shared client passed into the downloader, so its HTTP connections are pooled in a single
	 * place.
	 */
	public static final OkHttpClient okHttpClient = new OkHttpClient();

	// This lock is initially held at startup until the app is ready to run
	private final ReentrantLock startupLock = new ReentrantLock(true);

	/**
	 * Thread factory for backgroundExecutor that gives every pool thread the same fixed name.
	 */
	static Thread createBackgroundThread(Runnable runnable) {
		return new Thread(runnable, "com.altero.bolt.backgroundpool");
	}

	/**
	 * Sets only the context, the preferences and a log. Because init skips its work once
	 * applicationContext is non-null, a later init call on the same instance does nothing.
	 */
	public void initForTesting(Context applicationContext)
	{
		// Minimal support setup for test cases
		this.applicationContext = applicationContext;
		UserDefaults.settings = applicationContext.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE);
		log = new Log(applicationContext, "PugpigBolt", 524288, false);
	}

	/**
	 * Runs its setup once per process, since repeat calls find applicationContext set and return.
	 * The calling thread holds startupLock for the whole setup, so threads waiting in awaitReady
	 * resume only after every step below has run. Steps follow their dependencies: config before
	 * custom modules and analytics, analytics before the consent, push and version-event steps,
	 * the downloader before the library and feed, and the source URL before the server and
	 * rewriter.
	 */
	public void init(Context applicationContext, String shareKey)
	{
		if (this.applicationContext == null)
		{
			// Taken before any field is assigned, so isReady reports false while setup is running.
			startupLock.lock();

			this.applicationContext = applicationContext;  // Ideally this would be in the constructor but the instance has to be static

			// OS notifications
			localBroadcastManager = LocalBroadcastManager.getInstance(this.applicationContext);

			// On a system locale change, re-evaluates the active bundle's locales and reloads its
			// localized string overrides so that later lookups use the new language.
			languageChangeReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					BoltBundle.activeBundle.revalidateLocales();
					StringUtils.localizedOverrides = BoltBundle.activeBundle.loadLocalizedStringBundle();
				}
			};

			applicationContext.registerReceiver(languageChangeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

			// Initialise the user preferences system
			UserDefaults.settings = applicationContext.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE);

			// Initial app setup
			log = new Log(this.applicationContext, "PugpigBolt", AppUtils.isDebugMode() ? 524288 : 4194304, AppUtils.isDebugMode());
			device = new Device(this.applicationContext);
			session = new Session(this.applicationContext,localBroadcastManager);
			share = new Share(applicationContext, shareKey);
			// Version 0 denotes the stock configuration bundle shipped with the app; non-zero
			// values name downloaded dynamic bundles.
			int storedConfigurationVersion = 0;

			// Set up debug mode
			if (AppUtils.isDebugMode()) {
				log.i("debug mode");
				// Debug builds allow remote inspection of WebView contents.
				WebView.setWebContentsDebuggingEnabled(true);
			}

			AppFirebase.initialise();
			initAudio();
			tooltipManager = new TooltipManager();
			toastManager = new ToastManager();

			// Unpack and initialise config
			try
			{
				// A stored dynamic bundle older than the packaged base config is discarded. For
				// example, base 12 with stored 10 resets the preference to 0 and loads stock,
				// while stored 14 is kept.
				storedConfigurationVersion = activeConfigurationVersion();

				if (storedConfigurationVersion != 0 && getBaseConfigVersion() > storedConfigurationVersion) {
                	log.d("WARNING: Reverting to stock bundle " + getBaseConfigVersion() + " because active dynamic bundle " + storedConfigurationVersion + " is older.");
					setActiveConfigurationVersion(storedConfigurationVersion = 0);
				}

				// When config updates are not allowed the stock bundle is loaded, although the
				// stored dynamic version stays in preferences.
				setActiveBundle(AppUtils.allowConfigUpdates() ? storedConfigurationVersion : 0);
			}
			catch (Exception e)
			{
				// If the stock bundle itself fails there is nothing to fall back to, so the
				// exception propagates. Otherwise the stored version is reset to 0, which also
				// holds for later launches, and the stock bundle is loaded.
				if (activeConfigurationVersion() == 0) {
					throw e;
				} else {
					log.d("ERROR: failed to load dynamic bundle " + activeConfigurationVersion() + " at startup. Reverting to stock bundle.\n" + e);
					setActiveConfigurationVersion(0);
					setActiveBundle(activeConfigurationVersion());
				}
			}

			// Custom modules
			for (String customModule : getConfig().customModules) {
				// Each custom module name is resolved against the custom package and must be a
				// TokenMigrator; names that cannot be instantiated come back as null and are
				// skipped.
				TokenMigrator migrator = ClassUtils.instanceFromName(
						customModule,
						"com.altero.pugpigbolt.net.custom",
						TokenMigrator.class);

				if (migrator != null) {
					tokenMigrators.add(migrator);
				}
			}

			// Sandbox reset
			SandboxReset.sharedInstance().onApplicationCreate(applicationContext);
			ReviewManager.trackLaunch();

            // Initialise authorisation
            auth = new Auth();
            // Creates the analytics dispatcher and, along the way, may set consentProvider and
            // analytics.pushDispatcher, which the next two blocks read.
            addAnalyticsProviders();
			
			// Without a consent provider the ad provider is loaded at once. With one, it is loaded
			// now only if consent is already obtained or not required; otherwise
			// loadAdProviderIfNeeded has to be called later.
			if(consentProvider == null) {
				loadAdProviderIfNeeded();
			}
			else
			{
				ConsentProvider.Status status = consentProvider.getConsentStatus();
				if(status == ConsentProvider.Status.obtained || status == ConsentProvider.Status.not_required) {
					loadAdProviderIfNeeded();
				}
			}


            // The messaging token is only requested when some analytics provider was chosen as
            // push dispatcher.
            if (analytics.pushDispatcher != null) {
				AppFirebaseMessagingService.getFCMToken();
			}

			// Paywall manager for the configured paywall type (by declaration order)
			BoltConfig config = getConfig();
			BoltConfig.Paywall paywall = config.paywall;
			// An ordinal outside 0 to 2 leaves paywallManager null. The Zephr case casts
			// paywall.parameters to ZephrPaywallParameters, so the parameters must be of that
			// type.
			switch (paywall.type.ordinal()) {
				case 0:
					paywallManager = new StandardPaywallManager(paywall);
					break;
				case 1:
					paywallManager = new MeteredPaywallManager(paywall);
					break;
				case 2:
					paywallManager = new ZephrPaywallManager((ZephrPaywallParameters) paywall.parameters);
					break;
				default:
					break;
			}

			// Night mode
			if (config.darkModeIsAvailable()) {
				// The user's stored night-mode choice applies only when the config offers dark
				// mode; otherwise night mode is forced off whatever value is stored.
				AppCompatDelegate.setDefaultNightMode(userDarkmodeSetting());
			} else {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
			}

			// Downloader

			log.d("Starting downloader service...");
			// Cached content goes under a bolt_cache subdirectory of the cache area chosen by
			// getCacheFile, while the metrics file lives in internal storage.
			Cache cache = new Cache(getCacheFile("/bolt_cache/"),
					getInternalFilesDir("boltCacheMetrics.json"));

			// The headers are built once here and handed to the downloader, so a later
			// setAdminModeCode does not change the headers of this downloader.
			Headers.Builder headersBuilder = new Headers.Builder()
					.set("User-Agent", WebViewHelper.getUserAgent())
					.set("X-Pugpig-Bolt-Reader", "true");

			String adminCode = getAdminModeCode();
			if (!TextUtils.isEmpty(adminCode))
			{
				log.d("Running in admin mode; setting x-pugpig-admin-code");
				headersBuilder.set("x-pugpig-admin-code", adminCode);
			}

			// Scoped to the live domain and installed as the process-wide default CookieHandler,
			// so java.net code that uses the default handler shares these cookies with the
			// downloader.
			cookieManager = new DownloaderCookieManager(config.liveDomain);
			CookieHandler.setDefault(cookieManager);

			downloader = new NewDownloader(okHttpClient, cache, headersBuilder.build(), cookieManager);

			// Edition library, kv store and catalog feed

			editionLibrary = new EditionLibrary(getInternalFilesDir("library.json"),
					getInternalFilesDir("editionUserState.json"), downloader);
			// The timeline feed URL is placed in the library's force-keep set before
			// runGarbageCollection is called further down.
			editionLibrary.setForceKeepList(
					Set.of(Objects.requireNonNull(HttpUrl.get(config.timeLinesURL))));

			catalogFeed = new CatalogFeed(config.timeLinesURL, downloader);

			kvStore = new PersistentKVStore(getInternalFilesDir("webstore.json"));

			// Must run after analytics exists, because a changed permission state is tracked
			// through it.
			updateNotificationStatus();

            auth.addProviders();

			// Once the auth providers are added, a userinfo AuthorisationUpdated broadcast goes
			// out so that listeners can read the current user state.
			Bundle userInfo = new Bundle();
			userInfo.putSerializable("type", Authorisation.ChangeType.userinfo);
			AppBroadcastReceiver.sendBroadcast(getBroadcastManager(), AppBroadcastReceiver.Action.AuthorisationUpdated, userInfo);

			// Setup base URL and endpoints - we now proxy everything locally

			// Combined domain is always used for the source
			sourceBaseUrl = "https://" + config.liveDomain;

			// The server can fall back if the port is unavailable, so get what it actually started
			// on and store that for future use.
			int startingPort = UserDefaults.settings.getInt("com.altero.pugpigbolt.webserver.port", config.internalServerPort);
			// Example: with nothing stored and a configured port P, the server tries P first; if
			// it ends up on Q, then Q is saved and becomes the starting port on the next launch.
			WebServer server = new WebServer(startingPort, sourceBaseUrl).startServer();

			if (server.port != startingPort) {
				// Save the port in use
				UserDefaults.settings.edit().putInt("com.altero.pugpigbolt.webserver.port", server.port).apply();
			}

			// Using the same local web server for both noxy and local proxy requests
			localBaseUrl = server.getLocalBaseURL();
			// noxy requests and local proxy requests therefore share one server and one base URL.
			noxyBaseUrl = server.getLocalBaseURL();

			// Initialise the combined URL and endpoints.
			boltTimelineHtmlUrl = sourceBaseUrl + BOLT_TIMELINE_PATH;
			boltStorefrontHtmlUrl = sourceBaseUrl + BOLT_STOREFRONT_PATH;
			// The properties URL uses the config_domain resource, not the live domain used for the
			// timeline and storefront pages.
			boltPropertiesUrl = "https://" + applicationContext.getString(R.string.config_domain) + "/bolt_properties.json";

			// URL Rewrite support
			urlRewriter = new URLRewriter(sourceBaseUrl, localBaseUrl, "/");

			// Relies on analytics being set; this may also set isFirstOpen.
			sendInstalledVersionEvents();
			editionLibrary.runGarbageCollection();
			// The stored scroll positions are parsed on backgroundExecutor rather than on the
			// startup thread.
			clearExpiredScrollPositions();
            BoltWorker.startBackgroundUpdate();

			// Last setup

			log.d("App initialised");
			log.i("User-agent: %s", WebViewHelper.getDefaultUserAgent());

            // We're ready to run
			startupLock.unlock();
			log.d("App ready");
			// AppIsReady is sent only after the lock is released, so receivers can call awaitReady
			// without blocking.
			AppBroadcastReceiver.sendBroadcast(localBroadcastManager, AppBroadcastReceiver.Action.AppIsReady, null);
		}
	}

	/**
	 * The key set is copied on the calling thread, and the expired entries are then removed on the
	 * background pool.
	 */
	private void clearExpiredScrollPositions()
	{
		Set<String> storedPreferences = new HashSet<>(UserDefaults.settings.getAll().keySet());
		backgroundExecutor.execute(() -> removeExpiredScrollPositions(storedPreferences));
	}

	/**
	 * Every key with the ScrollPosition prefix is parsed, and a missing value reads as "{}".
	 * Expired entries are removed through one editor and applied asynchronously; other keys are
	 * left untouched.
	 */
	static void removeExpiredScrollPositions(Set<String> storedPreferences)
	{
		SharedPreferences.Editor prefsEditor = UserDefaults.settings.edit();
		for (String key : storedPreferences) {
			if (key.startsWith(ScrollPosition.getUserDefaultsKeyPrefix())) {
				String pos = UserDefaults.settings.getString(key, "{}");
				ScrollPosition scrollPosition = new ScrollPosition(pos);
				if (scrollPosition.getHasExpired()) {
					prefsEditor.remove(key);
				}
			}
		}
		prefsEditor.apply();
	}

	private void initAudio() {
		// Audio preferences need applicationContext, so this must run after that field is set.
		audioPreferences = new AudioPreferences(getContext());
		AudioPlayerCache.initialise();
		AudioDownloadManager.initialise();
	}

	/**
	 * Compares the current version name with the last one stored. If none is stored, this is a
	 * first open: the flag is set, the event is tracked and the name is saved. A different name
	 * tracks an update and saves it. An identical name does nothing. For example, stored A and
	 * running B gives trackAppUpdated and then stores B.
	 */
	private void sendInstalledVersionEvents()
	{
		String versionName = App.getVersionName();
		String lastVersionName = UserDefaults.settings.getString("com.altero.bolt.lastknowninstalledversion", null);

		if (lastVersionName != null)
		{
			if (!lastVersionName.equals(versionName))
			{
				this.analytics.trackAppUpdated();
				UserDefaults.settings.edit().putString("com.altero.bolt.lastknowninstalledversion", versionName).apply();
			}
		}
		else
		{
			isFirstOpen = true;
			this.analytics.trackAppFirstOpen();
			UserDefaults.settings.edit().putString("com.altero.bolt.lastknowninstalledversion", versionName).apply();
		}
	}

	// API

	public static String getAppId() {
		// Reads the app_id string resource, so it needs applicationContext to be set.
		return getContext().getString(R.string.app_id);
	}

	/**
	 * Replaces the global active bundle, then rebuilds the string overrides, config and themes
	 * from it, in that order, because the config and themes read the new bundle. The dark theme is
	 * rebuilt only when the config has a darkmode settings item; otherwise any earlier dark theme
	 * is left in place.
	 */
	private void setActiveBundle(int bundleVersion)
	{
		BoltBundle.activeBundle = new BoltBundle(bundleVersion);

		StringUtils.localizedOverrides = BoltBundle.activeBundle.loadLocalizedStringBundle();

		config = new BoltConfig(BoltBundle.activeBundle);
		theme = new BoltTheme(BoltBundle.activeBundle, config, "theme.json");

		if (config.hasSettingsItem("darkmode")) {
			darkTheme = new BoltTheme(BoltBundle.activeBundle, config, "darkTheme.json");
		}
	}

	/**
	 * Does nothing when the bundle has no preferred locale. Otherwise it applies that locale to
	 * both the activity and the application context, so resources resolved through either one
	 * match.
	 */
	public static void setLocaleForActivity(Activity activity) {
		if(BoltBundle.activeBundle.preferredLocale != null)
		{
			setLocale(activity, BoltBundle.activeBundle.preferredLocale);
			// Also set the application locale
			setLocale(INSTANCE.applicationContext, BoltBundle.activeBundle.preferredLocale);
		}
	}

	/**
	 * Changes the resources' current configuration in place, setting both the locale and the
	 * layout direction, so right-to-left locales also flip the layout.
	 */
	public static void setLocale(Context context, Locale locale){
		Resources resources = context.getResources();

		Configuration configuration = resources.getConfiguration();
		configuration.setLocale(locale);
		configuration.setLayoutDirection(locale);

		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	/**
	 * Joins the files directory path with filename; the file itself is not created.
	 */
	private File getInternalFile(Context context, String filename)
	{
	    return new File(FileUtils.appendPath(context.getFilesDir().getAbsolutePath(), filename));
	}

	public TextStore getTextStore(String filename)
	{
		return new TextStore(this.getInternalFile(applicationContext, filename));
	}

	/**
	 * Only the first consent provider is kept: a second one is reported as a non-fatal exception
	 * and ignored. The class comes from the config's consentProvider name, while the
	 * providerConfig of the matching integration slot is passed to ClassUtils with it. A null
	 * result is logged and leaves consentProvider null.
	 */
	private void addConsentProvider(BoltConfig.ThirdPartyAnalyticsConfig providerConfig)
    {
        if (consentProvider != null) {
            trackNonFatalException(new IllegalArgumentException("Malformed configuration - multiple consent providers."));
            return;
        }

        String providerName = getConfig().consentProvider;
        if (!TextUtils.isEmpty(providerName)) {
        	consentProvider = ClassUtils.instanceFromName(
        			providerName,
					"com.altero.pugpigbolt.modules",
					ConsentProvider.class,
					providerConfig);

        	if (consentProvider == null) {
        		getLog().d("Couldn't initialise consent provider %s: not available", providerName);
        	}
        }
    }

	/**
	 * Once an ad provider exists, further calls return at once. The class name comes from the
	 * ad_provider string resource; an empty name means no ads, and a failed lookup leaves
	 * adProvider null so that a later call tries again.
	 */
	public void loadAdProviderIfNeeded()
	{
		if (adProvider == null)
		{
			String adProviderClassName = getContext().getResources().getString(R.string.ad_provider);
			if (!TextUtils.isEmpty(adProviderClassName))
			{
				adProvider = ClassUtils.instanceFromName(adProviderClassName, "com.altero.pugpigbolt.modules", AdProvider.class);
			}
		}
	}

    /**
     * Starts a fresh dispatcher, then adds providers from thirdPartyConfig with aggregate false,
     * followed by thirdPartyAggregateConfig with aggregate true.
     */
    private void addAnalyticsProviders()
    {
        analytics = new AnalyticsDispatcher();
        addAnalyticsProviders(getConfig().thirdPartyConfig, false);
        addAnalyticsProviders(getConfig().thirdPartyAggregateConfig, true);
    }

    /**
     * Checks each known integration slot in a fixed order. A non-null slot becomes an analytics
     * provider under its Key, except didomi, googleUMP, oneTrust and sourcepoint, which go to
     * addConsentProvider. The order decides which consent slot supplies the config and which Push
     * provider becomes the dispatcher, so reordering these blocks can change behaviour.
     */
    private void addAnalyticsProviders(BoltConfig.ThirdPartyIntegrationProvidersConfig tpConfig, boolean aggregate) {

        if (tpConfig.adobe != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsAdobe,
                    tpConfig.adobe,
                    config.pushProvider,
                    aggregate);
        }

        if (tpConfig.alchemer != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsAlchemer,
                    tpConfig.alchemer,
                    config.pushProvider,
                    aggregate
            );
        }

        if (tpConfig.amplitude != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsAmplitude,
                    tpConfig.amplitude,
                    config.pushProvider,
                    aggregate
            );
        }

        if (tpConfig.appsFlyer != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsAppsFlyer,
                    tpConfig.appsFlyer,
                    config.pushProvider,
                    aggregate
            );
        }

        if (tpConfig.braze != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsBraze,
                    tpConfig.braze,
                    config.pushProvider,
                    aggregate
            );
        }

        if (tpConfig.chartbeat != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsChartbeat,
                    tpConfig.chartbeat,
                    config.pushProvider,
                    aggregate
            );
        }

        if (tpConfig.chromecast != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.Chromecast,
                    tpConfig.chromecast,
                    config.pushProvider,
                    aggregate
            );
        }

        if (tpConfig.comScore != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsComScore,
                    tpConfig.comScore,
                    config.pushProvider,
                    aggregate
            );
        }

        if (tpConfig.didomi != null) {
            addConsentProvider(tpConfig.didomi);
        }

        if (tpConfig.dotmetrics != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsDotmetrics,
                    tpConfig.dotmetrics,
                    config.pushProvider,
                    aggregate
            );
        }

        if (tpConfig.facebook != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsFacebook,
                    tpConfig.facebook,
                    config.pushProvider,
                    aggregate
            );
        }

        if (tpConfig.firebase != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsFirebase,
                    tpConfig.firebase,
                    config.pushProvider,
                    aggregate
            );
        }

        if (tpConfig.googleTagManager != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsGoogleTagManager,
                    tpConfig.googleTagManager,
                    config.pushProvider,
                    aggregate
            );
        }

        if (tpConfig.googleUMP != null) {
            addConsentProvider(tpConfig.googleUMP);
        }

        if (tpConfig.gemius != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsGemius,
                    tpConfig.gemius,
                    config.pushProvider,
                    aggregate
            );
        }

        if (tpConfig.marfeel != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsMarfeel,
                    tpConfig.marfeel,
                    config.pushProvider,
                    aggregate
            );
        }

        if (tpConfig.marigold != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsMarigold,
                    tpConfig.marigold,
                    config.pushProvider,
                    aggregate
            );
        }

        if (tpConfig.mixpanel != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsMixPanel,
                    tpConfig.mixpanel,
                    config.pushProvider,
                    aggregate
            );
        }

        if (tpConfig.nielsen != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsNielsen,
                    tpConfig.nielsen,
                    config.pushProvider,
                    aggregate
            );
        }

        if (tpConfig.omniture != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsOmniture,
                    tpConfig.omniture,
                    config.pushProvider,
                    aggregate
            );
        }

        if (tpConfig.oneSignal != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsOneSignal,
                    tpConfig.oneSignal,
                    config.pushProvider,
                    aggregate
            );
        }

        if (tpConfig.cleverPush != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsCleverPush,
                    tpConfig.cleverPush,
                    config.pushProvider,
                    aggregate
            );
        }

        if (tpConfig.oneTrust != null) {
            addConsentProvider(tpConfig.oneTrust);
        }

        if (tpConfig.permutive != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsPermutive,
                    tpConfig.permutive,
                    config.pushProvider,
                    aggregate
            );
        }

        if (tpConfig.pushly != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsPushly,
                    tpConfig.pushly,
                    config.pushProvider,
                    aggregate
            );
        }

        if (tpConfig.segment != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsSegment,
                    tpConfig.segment,
                    config.pushProvider,
                    aggregate
            );
        }

		if (tpConfig.snowplow != null) {
			addAnalyticsProvider(
					BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsSnowplow,
					tpConfig.snowplow,
					config.pushProvider,
					aggregate
			);
		}

        if (tpConfig.sourcepoint != null) {
            addConsentProvider(tpConfig.sourcepoint);
        }

        if (tpConfig.tealium != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsTealium,
                    tpConfig.tealium,
                    config.pushProvider,
                    aggregate
            );
        }

        if (tpConfig.urbanAirship != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsUrbanAirship,
                    tpConfig.urbanAirship,
                    config.pushProvider,
                    aggregate
            );
        }

        if (tpConfig.viafoura != null) {
            addAnalyticsProvider(
                    BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.Viafoura,
                    tpConfig.viafoura,
                    config.pushProvider,
                    aggregate
            );
        }
    }

    /**
     * The class name is the Key's enum constant name, for example AnalyticsBraze, looked up in the
     * modules package. The config must list that name, or a not-available line is logged; an
     * instance that comes back null is skipped without a log. The first added provider whose name
     * equals pushProviderName and that implements Push becomes pushDispatcher, and later matches
     * are ignored.
     */
    private void addAnalyticsProvider(
            BoltConfig.ThirdPartyIntegrationProvidersConfig.Key key,
            BoltConfig.ThirdPartyAnalyticsConfig providerConfig,
            @Nullable String pushProviderName,
            boolean aggregate) {

        String providerName = key.name();
        if (this.config.hasProvider(providerName)) {
            AnalyticsProvider provider = ClassUtils.instanceFromName(
                    providerName,
                    "com.altero.pugpigbolt.modules",
                    AnalyticsProvider.class,
                    providerConfig,
                    aggregate);

            if (provider != null) {
                this.analytics.addProvider(providerName, provider);

                if ((analytics.pushDispatcher == null) && providerName.equals(pushProviderName) && (provider instanceof Push)) {
                    analytics.pushDispatcher = (Push)provider;
                }
            }
        }
        else {
            getLog().d("Couldn't initialise analytics provider %s: not available", providerName);
        }
    }

	/**
	 * Reads the stored state lazily, defaulting to unknown, and caches it in the static field.
	 * After updateNotificationStatus has run, the cached value comes from the system check
	 * instead.
	 */
	public static String getActiveNotificationState()
	{
		if (App.activeNotificationState == null)
		{
			App.activeNotificationState = UserDefaults.settings.getString(
					"com.altero.bolt.notificationAllowedStatus",
					"unknown");
		}
		return App.activeNotificationState;
	}

	/**
	 * Asks the system whether notifications are enabled and records authorised or denied. On a
	 * change from the stored value, including the first run when the stored value is unknown, it
	 * writes synchronously with commit and tracks the change; an unchanged state writes and tracks
	 * nothing.
	 */
	private void updateNotificationStatus()
	{
		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getContext());
		App.activeNotificationState = notificationManagerCompat.areNotificationsEnabled() ? "authorised" : "denied";

		String lastStoredState = UserDefaults.settings.getString(
				"com.altero.bolt.notificationAllowedStatus",
				"unknown");
		if (!App.activeNotificationState.equals(lastStoredState))
		{
			UserDefaults.settings.edit().putString(
					"com.altero.bolt.notificationAllowedStatus",
					App.activeNotificationState).commit();
			analytics.trackNotificationStatusChange(App.activeNotificationState);
		}
	}

	// Version code and name for the wrapper app
	public static int getVersionCode()
	{
		return INSTANCE.applicationContext.getResources().getInteger(R.integer.app_version_code);
	}

	public static String getVersionName()
	{
		return INSTANCE.applicationContext.getResources().getString(R.string.app_version_name);
	}

	public static int getBaseConfigVersion()
	{
		// Version of the stock config bundle in the app resources; init compares it with
		// activeConfigurationVersion to decide whether to revert to stock.
		return INSTANCE.applicationContext.getResources().getInteger(R.integer.app_base_config_version);
	}

	public static Context getContext() {
	    return INSTANCE.applicationContext;
    }

	/**
	 * Passing null clears the reference; otherwise the activity is wrapped weakly.
	 */
	public static void setForegroundActivity(Activity foregroundActivity)
	{
		if (foregroundActivity == null)
		{
			INSTANCE.foregroundActivity = null;
		}
		else
		{
			INSTANCE.foregroundActivity = new WeakReference<>(foregroundActivity);
		}
	}

	/**
	 * Returns null when the activity was never set, was cleared, or has been garbage-collected.
	 */
	public static Activity foregroundActivity()
	{
		if (INSTANCE.foregroundActivity != null)
		{
			return INSTANCE.foregroundActivity.get();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Handles the topmost activity with the same weak-reference rules as setForegroundActivity,
	 * tracked separately from it.
	 */
	public static void setTopmostActivity(Activity topmostActivity)
	{
		if (topmostActivity == null)
		{
			INSTANCE.topmostActivity = null;
		}
		else
		{
			INSTANCE.topmostActivity = new WeakReference<>(topmostActivity);
		}
	}

	public static Activity topmostActivity()
	{
		if (INSTANCE.topmostActivity != null)
		{
			return INSTANCE.topmostActivity.get();
		}
		else
		{
			return null;
		}
	}

	/**
	 * On the main looper the runnable runs inline, so it completes before this returns; from any
	 * other thread it is posted and runs later.
	 */
	public static void runOnMainThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}

	}
	/**
	 * Always posts, even when called from the main thread; delay is in milliseconds.
	 */
	public static void runDelayedOnMainThread(Runnable runnable, int delay) {
		new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
	}

	/**
	 * Null until init or initForTesting has set UserDefaults.settings.
	 */
	public static SharedPreferences getSharedPreferences() { return UserDefaults.settings; }

	public static AudioPreferences getAudioPreferences() { return INSTANCE.audioPreferences; }

	public static Log getLog() { return INSTANCE.log; }
	public static LocalBroadcastManager getBroadcastManager() { return INSTANCE.localBroadcastManager; }
	public static URLRewriter getURLWriter() { return INSTANCE.urlRewriter; }
	public static CatalogFeed getCatalogFeed() { return INSTANCE.catalogFeed; }
	public static BoltConfig getConfig()
	{
		return INSTANCE.config;
	}
	public static Share getShare() { return INSTANCE.share; }
	public static NewDownloader getDownloader() { return INSTANCE.downloader; }
	public static EditionLibrary getEditionLibrary()
	{
		return INSTANCE.editionLibrary;
	}
	public static AnalyticsDispatcher getAnalytics()
	{
	    return INSTANCE.analytics;
	}
	public static AdProvider getAdProvider() {
		return INSTANCE.adProvider;
	}
	public static Device getDevice() { return INSTANCE.device; }
	/**
	 * Returns the dark theme only if one was built and the app is currently in dark mode;
	 * otherwise it returns the light theme.
	 */
	public static BoltTheme getTheme()
	{
		if (INSTANCE.darkTheme != null && AppUtils.isAppInDarkmode())
		{
			return INSTANCE.darkTheme;
		}
		else
		{
			return INSTANCE.theme;
		}
	}
	public static Auth getAuth()
	{
		return INSTANCE.auth;
	}
	public static PaywallManager getPaywallManager() { return INSTANCE.paywallManager; }

	public static String getNoxyBaseUrl() { return INSTANCE.noxyBaseUrl; }

	public static String getBoltTimelineHtmlUrl() { return INSTANCE.boltTimelineHtmlUrl; }

	public static String getBoltStorefrontHtmlUrl() { return INSTANCE.boltStorefrontHtmlUrl; }

	public static String getBoltPropertiesUrl() { return INSTANCE.boltPropertiesUrl; }

	/**
	 * Reads the downloader's cached copy of htmlUrl line by line and returns the first version
	 * found. A missing or unreadable cache file gives empty rather than throwing, whether the
	 * error comes when opening the file or while streaming it.
	 */
	private static Optional<String> extractBoltTimelineVersionFrom(String htmlUrl) {
		HttpUrl url = HttpUrl.parse(htmlUrl);
		File boltTimelineOrStorefrontFile = INSTANCE.downloader.getCache().cacheFileFor(url);

		try (Stream<String> lines = Files.lines  (boltTimelineOrStorefrontFile.toPath())) {
			return lines.flatMap(App::matchVersionLine).findFirst();
		} catch (IOException | UncheckedIOException e) {
			return Optional.empty();
		}
	}

	/**
	 * Group 1 captures three dot-separated runs of digits, any of which may be empty; the optional
	 * underscore suffix is matched as group 2 but dropped.
	 */
	private static final Pattern boltTimelineVersionRegex = Pattern.compile("Bolt Timeline Version: (\\d*\\.\\d*\\.\\d*)_?([a-zA-Z]*)");
	/**
	 * Returns a stream of zero or one version so it can feed flatMap. For example, a line
	 * containing Bolt Timeline Version: 1.2.3_beta yields 1.2.3.
	 */
	static Stream<String> matchVersionLine(String boltTimelineVersionLine) {
		Matcher matcher = App.boltTimelineVersionRegex.matcher(boltTimelineVersionLine);

		if (MatcherExtKt.findSafely(matcher)) {
			String version = MatcherExtKt.groupSafely(matcher, 1);
			return Optional.of(version).stream();
		}
		else {
			return Stream.empty();
		}
	}

	/**
	 * Takes the larger of the timeline and storefront versions, and overwrites the memoized value,
	 * with null when neither is found. Versions are compared part by part as numbers, so for
	 * example "1.10.0" sorts above "1.9.0".
	 */
	public static String getBoltTimelineOrStorefrontVersion(){
		// Each version is split on dots, keeping empty parts, and each part is right-aligned in a
		// 20-character field. Shorter numbers therefore get more leading spaces, and since spaces
		// sort before digits, comparing the padded strings orders the parts numerically. The regex
		// guarantees three parts, so the format always gets its three arguments.
		memoizedBoltTimelineOrStorefrontVersion = Stream.of(extractBoltTimelineVersionFrom(getBoltTimelineHtmlUrl()),
					extractBoltTimelineVersionFrom(getBoltStorefrontHtmlUrl()))
					.flatMap(Optional::stream)
					.max(Comparator.comparing((String v) -> String.format("%20s%20s%20s", (Object[]) v.split("\\.", -1))))
					.orElse(null);
		// The memoized getter turns a null result into "???".
		return getMemoizedBoltTimelineOrStorefrontVersion();
	}

	public static String getMemoizedBoltTimelineOrStorefrontVersion(){
		return memoizedBoltTimelineOrStorefrontVersion != null ? memoizedBoltTimelineOrStorefrontVersion : "???";
	}

	public static String getConfigurationUrlForVersion(int version) {
		return "https://" + INSTANCE.applicationContext.getString(R.string.config_domain) + "/bolt/config/" + version + "/" + App.getContext().getString(R.string.platform) + "/bundle.zip";
	}

	// Search endpoint URL for an item set
	public static String getSearchUrl(String setId, String searchParams) {
		// Example: set abc with params q gives sourceBaseUrl + /search/item/abc/q.json; neither
		// argument is URL-encoded here.
		return INSTANCE.sourceBaseUrl + "/search/item/" + setId + "/" + searchParams + ".json";
	}

    /**
     * Builds the search URL for a followed tag from its saved web-store JSON. The stored value is
     * URL-encoded with the characters $&+,;'=/ left as they are, while the tag is fully encoded.
     * Example: tag news gives sourceBaseUrl + /search/my/news/<encoded
     * value>/-ALL_POSTS_THAT_MATCH.json.
     */
    public static String getFollowingUrl(String tag)
    {
        // This is the saved JSON data from the user's web store for this tag
        String jsonContent = INSTANCE.kvStore.get("/my/" + tag);
        if (jsonContent == null)
        {
            jsonContent = "e30K"; // Empty JSON encoded as base 64
        }

        jsonContent = Uri.encode(jsonContent, "$&+,;'=/");

        return INSTANCE.sourceBaseUrl + "/search/" + "my/" + Uri.encode(tag) + "/" + jsonContent + "/-ALL_POSTS_THAT_MATCH.json";
    }

	public static String getLiveDomain() { return INSTANCE.config.liveDomain; }

    // Blocks until startup has finished by taking the lock and immediately releasing it
	public static void awaitReady()
	{
		// Because the lock is reentrant, a call from the thread running init returns at once
		// instead of deadlocking; after init has finished, each call just takes and releases the
		// free lock.
		try
		{
			INSTANCE.startupLock.lock();
		}
		finally
		{
			INSTANCE.startupLock.unlock();
		}
	}

	public static boolean isReady()
	{
		// True whenever no thread holds startupLock, which also includes the time before init has
		// started.
		return !INSTANCE.startupLock.isLocked();
	}

	/**
	 * Union of the selected entries of every timeline set; an entry selected in several sets
	 * appears once.
	 */
	public static HashSet<String> getTimelineSets()
	{
		HashSet<String> selectedItemSet = new HashSet<>();
		for (BoltConfig.TimelineSet set: getConfig().timelineSets.values()){
			selectedItemSet.addAll(set.getSelected());
		}

		return selectedItemSet;
	}

    // CONFIG METHODS

    public static void setAdminModeCode(String adminModeCode) {
		// The code is only stored here. init reads it once to add the x-pugpig-admin-code header,
		// and the empty default means no header is added.
		UserDefaults.settings.edit().putString("com.altero.pugpigbolt.adminmodecode", adminModeCode).apply();
    }
    public static String getAdminModeCode() {
        return UserDefaults.settings.getString("com.altero.pugpigbolt.adminmodecode", "");
    }

	public static boolean isConfigurationModeActive() {
        return UserDefaults.settings.getBoolean("com.altero.pugpigbolt.configurationmode", false);
    }
	public static void setConfigurationModeActive(boolean activate) {
		UserDefaults.settings.edit().putBoolean("com.altero.pugpigbolt.configurationmode", activate).apply();
    }

    public static int activeConfigurationVersion() {
		// 0 selects the stock bundle; any other value names a downloaded bundle that init tries to
		// load.
		return UserDefaults.settings.getInt("com.altero.pugpigbolt.activeConfigurationVersion", 0);
    }
	public static void setActiveConfigurationVersion(int configurationVersion) {
		UserDefaults.settings.edit().putInt("com.altero.pugpigbolt.activeConfigurationVersion", configurationVersion).apply();
	}

	public static double activeFontSize() {
		// Stored as a float and widened to double, with 1.0 when unset; the setter also broadcasts
		// TextSizeChanged so that listeners can relayout.
		return UserDefaults.settings.getFloat("com.altero.pugpigbolt.fontsize", 1.0f);
	}
	public static void setActiveFontSize(double fontSize) {
		UserDefaults.settings.edit().putFloat("com.altero.pugpigbolt.fontsize", (float) fontSize).apply();
		AppBroadcastReceiver.sendBroadcast(getBroadcastManager(), AppBroadcastReceiver.Action.TextSizeChanged,null);
	}

	public static int userDarkmodeSetting()
	{
		// Defaults to following the system. init applies it only when the config offers dark mode,
		// and the setter only stores it.
		return UserDefaults.settings.getInt("com.altero.pugpigbolt.darkmode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
	}

	public static void setUserDarkmodeSetting(int value)
	{
		UserDefaults.settings.edit().putInt("com.altero.pugpigbolt.darkmode", value).apply();
	}

	public static boolean userAllowSpreadsSetting() {
		return UserDefaults.settings.getBoolean("com.altero.pugpigbolt.settings.allowspreads", true);
	}

	public static void setUserAllowSpreadsSetting(boolean value) {
		UserDefaults.settings.edit().putBoolean("com.altero.pugpigbolt.settings.allowspreads", value).apply();
	}

	public static void trackNonFatalException(Exception exception) {
		// The exception is dropped when Firebase is not available.
		if (AppFirebase.isFirebaseAvailable()) {
			FirebaseCrashlytics.getInstance().recordException(exception);
		}
	}

	// FILESYSTEM HELPERS

	// Get an external cache file for use by the downloader
	public static File getCacheFile(String name)
	{
		// Tries a subdirectory of the external cache first, then the same subdirectory of the
		// internal cache. Each attempt counts only if the directory exists after mkdirs, and null
		// is returned, with a warning, when both fail.
		Context context = INSTANCE.applicationContext;
		File cacheFile = context.getExternalCacheDir();

		if (cacheFile != null)
		{
			cacheFile = new File(FileUtils.appendPath(cacheFile.getAbsolutePath(), name));
			cacheFile.mkdirs();

			if (!cacheFile.exists())
			{
				cacheFile = null;
			}
		}

		// The external cache directory is usually available but can be unavailable or make a request for permissions
		if (cacheFile == null)
		{
			getLog().w("External Cache directory unavailable");

			cacheFile = context.getCacheDir();
			if (cacheFile != null)
			{
				cacheFile = new File(FileUtils.appendPath(cacheFile.getAbsolutePath(), name));
				cacheFile.mkdirs();

				if (!cacheFile.exists())
				{
					cacheFile = null;
				}
			}
		}

		if(cacheFile == null)
		{
			getLog().w("Cache directory unavailable");
		}

	    return cacheFile;
	}

	// Delegate to internal storage
	public static File getInternalFilesDir(String filename)
	{
		// Resolves filename under the app's private files directory; init uses it for the library,
		// user-state, metrics and web-store JSON files.
		return INSTANCE.getInternalFile(INSTANCE.applicationContext, filename);
	}

	/**
	 * Acts only when auth maps purchaseId to a non-empty store product id and the catalog returns
	 * an entry for it. With no foreground activity it retries after 500 ms if reattempt is true;
	 * retryPurchase passes false, so there is at most one retry. With an activity it tracks the
	 * selection and starts the store purchase.
	 */
	public static void buyFeedId(String purchaseId, boolean reattempt)
	{
		Auth auth = App.getAuth();
		String productId = auth.storeProductId(purchaseId);

		if (!TextUtils.isEmpty(productId))
		{
			App
				.getCatalogFeed()
				.getFeedByFeedId(purchaseId, entry -> {
					if (entry != null) {
						Activity currentActivity = App.foregroundActivity();
						if (currentActivity == null) {
							if (reattempt) {
								Handler handler = new Handler(Looper.getMainLooper());
								handler.postDelayed(() -> retryPurchase(purchaseId), 500);
							}
						}
						else {
							App.getAnalytics().trackSinglePurchaseSelected(productId, null);
							App.getAuth().storePurchase(currentActivity, entry);
						}
					}
				});
		}
	}

	private static void retryPurchase(String purchaseId) {
		buyFeedId(purchaseId, false);
	}

	public static boolean handleDeepLink(Context context, Uri deepLinkUri)
	{
		return handleDeepLink(context, deepLinkUri, null);
	}

	public static boolean handleDeepLink(Context context, Uri deepLinkUri, @Nullable DeepLinkSource linkSource)
	{
		return handleDeepLink(context, deepLinkUri, linkSource, false);
	}

	/**
	 * True for paths starting with /c/, /d/, /following/ or /t/; all other paths give false.
	 */
	public static boolean isInternalNonContent(Uri uri) {
		String path = uri.getPath();
		return path.startsWith("/c/") ||
				path.startsWith("/d/") ||
				path.startsWith("/following/") ||
				path.startsWith("/t/");
	}

	/**
	 * Returns false only for a null URI; every other call starts or forwards navigation and
	 * returns true. A missing source defaults to a DeepLinkSource named DeepLink. With
	 * buildTaskStack, a new task stack holding just the tab container is started. Otherwise a
	 * foreground tab container handles the intent directly, and in any other case the activity is
	 * started from context.
	 */
	public static boolean handleDeepLink(Context context, Uri deepLinkUri, @Nullable DeepLinkSource linkSource, boolean buildTaskStack)
	{
		if(deepLinkUri == null) return false;

		Intent intent = new Intent(context, TabContainerActivity.class);
		intent.setData(deepLinkUri);

		if (linkSource == null) {
			linkSource = new DeepLinkSource("DeepLink");
		}

		intent.putExtra("com.altero.pugpigbolt.navigation.EXTRA_DEEP_LINK_SOURCE", linkSource);

		if (buildTaskStack) {
			TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
			taskStackBuilder.addNextIntent(intent);
			taskStackBuilder.startActivities();
		} else {
			Activity currentActivity = foregroundActivity();
			if (currentActivity instanceof TabContainerActivity) {
				((TabContainerActivity) currentActivity).handleDeepLink(intent);
			} else {
				context.startActivity(intent);
			}
		}

		return true;
	}

	public static List<TokenMigrator> getTokenMigrators() {
		// Returns an unmodifiable copy, so callers cannot change the registered list.
		return List.copyOf(INSTANCE.tokenMigrators);
	}

	/**
	 * Records where a deep link came from, with an optional story, tab group and filter group, and
	 * travels as a parcelable intent extra.
	 */
	public static class DeepLinkSource implements Parcelable {

		public final String name;
		public final Story story;
		public final String tabGroup;
		public final String filterGroup;
		public DeepLinkSource(String name) {
			this(name, null, null, null);
		}
		public DeepLinkSource(String name, @Nullable Story story) {
			this(name, story, null, null);
		}

		public DeepLinkSource(String name, @Nullable Story story, @Nullable String tabGroup, @Nullable String filterGroup) {
			this.name = name;
			this.story = story;
			this.tabGroup = tabGroup;
			this.filterGroup = filterGroup;
		}

		/**
		 * Reads the fields in exactly the order writeToParcel writes them; a null name becomes an
		 * empty string, and an empty story string becomes a null story.
		 */
		protected DeepLinkSource(Parcel in) {
			String name = in.readString();
			this.name = name == null ? "" : name;
			String storyString = in.readString();
			story = !TextUtils.isEmpty(storyString) ? new Story(storyString) : null;
			tabGroup = in.readString();
			filterGroup = in.readString();
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			// The write order must match the Parcel constructor. A null story is written as an
			// empty string because the reader treats empty as absent and rebuilds the story from
			// its string form.
			parcel.writeString(name);
			parcel.writeString(story != null ? story.toString() : "");
			parcel.writeString(tabGroup);
			parcel.writeString(filterGroup);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<DeepLinkSource> CREATOR = new Creator<DeepLinkSource>() {
			@Override
			public DeepLinkSource createFromParcel(Parcel in) {
				return new DeepLinkSource(in);
			}

			@Override
			public DeepLinkSource[] newArray(int size) {
				return new DeepLinkSource[size];
			}
		};
	}

}
