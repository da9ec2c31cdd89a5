/*
 * Connects the app's analytics, push and deep-link interfaces to the Airship SDK. The constructor
 * builds SDK options from the supplied config, starts the SDK, attaches a deep-link listener and
 * installs a notification listener whose only active hook reports notification opens to the app
 * analytics. Once the SDK is ready, user notifications are switched on if the system allows them
 * but the SDK's own setting is off. Analytics calls become custom events and screen views,
 * setUserInfo syncs the named user, contact attributes and channel tag groups, and openUri routes
 * airship-scheme links to the preference or message center.
 */
package com.altero.pugpigbolt.modules;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;
import com.altero.pugpigbolt.net.analytics.DeeplinkHandler;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.ui.BaseActivity;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.analytics.CustomEvent;
import com.urbanairship.channel.AttributeEditor;
import com.urbanairship.channel.TagGroupsEditor;
import com.urbanairship.messagecenter.MessageCenter;
import com.urbanairship.preferencecenter.PreferenceCenter;
import com.urbanairship.push.NotificationActionButtonInfo;
import com.urbanairship.push.NotificationInfo;
import com.urbanairship.push.NotificationListener;
import com.urbanairship.push.PushNotificationStatus;
import com.urbanairship.push.fcm.AirshipFirebaseIntegration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AnalyticsUrbanAirship extends AnalyticsProvider implements Push, DeeplinkHandler {
   /**
    * Tag groups last written by setUserInfo, keyed by the long group name. New input is compared
    * against this map so unchanged tags cause no SDK edit, and its groups are cleared before new
    * ones are written. It starts empty, so the first call with a non-empty map always edits.
    */
   private Map<String, List<String>> knownCustomTags = new HashMap<>();

    public AnalyticsUrbanAirship(BoltConfig.UrbanAirshipConfig config, boolean shouldLogAnalytics) {
        super(config, shouldLogAnalytics);
        AirshipConfigOptions.Builder options = new AirshipConfigOptions.Builder();
        // Each key and secret is set only when non-empty, so a config without a development pair
        // gives the SDK production credentials alone.
        if (!TextUtils.isEmpty(config.developmentAppKey)) {
            options.setDevelopmentAppKey(config.developmentAppKey);
        }
        if (!TextUtils.isEmpty(config.developmentAppSecret)) {
            options.setDevelopmentAppSecret(config.developmentAppSecret);
        }
        if (!TextUtils.isEmpty(config.productionAppKey)) {
            options.setProductionAppKey(config.productionAppKey);
        }
        if (!TextUtils.isEmpty(config.productionAppSecret)) {
            options.setProductionAppSecret(config.productionAppSecret);
        }
        options.setUrlAllowList(config.whitelist);
        // Any site other than EU, ignoring case, falls back to US; site must be non-null here.
        options.setSite(config.site.equalsIgnoreCase("EU") ? "EU" : "US");
        // Development mode needs both a development key and a debug build; a debug build with no
        // development key still runs in production.
        boolean inProduction = true;
        if (!TextUtils.isEmpty(config.developmentAppKey) && AppUtils.isDebugMode()) {
            inProduction = false;
        }
        options.setInProduction(inProduction);
        options.setAnalyticsEnabled(config.analyticsEnabled);
        // Full logging in debug builds, errors only otherwise.
        options.setProductionLogLevel(AppUtils.isDebugMode() ? Log.VERBOSE : Log.ERROR);
        options.setDevelopmentLogLevel(AppUtils.isDebugMode() ? Log.VERBOSE : Log.ERROR);
        options.setNotificationAccentColor(App.getTheme().getNotification_icon_colour());
        options.setNotificationIcon(App.getTheme().notification_icon_resource_id);
        AirshipConfigOptions configOptions = options.build();
        // Checks the built options before they are handed to takeOff.
        configOptions.validate();
        // onAirshipReady runs as the takeOff callback, after the SDK has started.
        UAirship.takeOff((Application) App.getContext(), configOptions, airship -> {
            onAirshipReady(airship);
        });
        // The deep-link listener is attached through the shared-instance callback, so it is set on
        // the ready SDK instance.
        UAirship.shared(airship -> {
            configureDeepLinks(airship);
        });
        UAirship.shared().getPushManager().setNotificationListener(new NotificationListener() {
            @Override
            public void onNotificationPosted(NotificationInfo notificationInfo) {
            }

            @Override
            public boolean onNotificationOpened(NotificationInfo notificationInfo) {
                // The PPCampaign extra is reported as the campaign; returning false leaves the
                // SDK's default open handling in place.
                App.getAnalytics().trackNotificationOpen(notificationInfo.getMessage().getExtra("PPCampaign"));
                return false;
            }

            @Override
            public boolean onNotificationForegroundAction(NotificationInfo notificationInfo, NotificationActionButtonInfo actionButtonInfo) {
                return false;
            }

            @Override
            public void onNotificationBackgroundAction(NotificationInfo notificationInfo, NotificationActionButtonInfo actionButtonInfo) {
            }

            @Override
            public void onNotificationDismissed(NotificationInfo notificationInfo) {
            }
        });
        App.getLog().i("Urban Airship started in " + (inProduction ? "production" : "development") + " mode");
    }

    /**
     * Requests permission only when the OS allows notifications but the SDK's user setting is off,
     * so a system block or an already enabled setting skips it. A null channel ID is logged as
     * unknown.
     */
    private void onAirshipReady(UAirship airship) {
        PushNotificationStatus status = UAirship.shared().getPushManager().getPushNotificationStatus();
        if (status.getAreNotificationsAllowed() && !status.isUserNotificationsEnabled()) {
            requestPermission(null);
        }
        String channelId = UAirship.shared().getChannel().getId();
        App.getLog().i("Urban Airship channel ID " + (channelId == null ? "unknown" : channelId));
    }

    static void configureDeepLinks(UAirship airship) {
        airship.setDeepLinkListener(deepLink -> handleDeepLink(deepLink));
    }

    /**
     * Always returns true, so the SDK treats every link as consumed. With a topmost activity the
     * link is routed through App with an AirshipMessage source.
     */
    static boolean handleDeepLink(String deepLink) {
        Uri deepLinkUri = Uri.parse(deepLink);
        Activity activity = App.topmostActivity();
        if (activity != null) {
            App.handleDeepLink(activity, deepLinkUri, new App.DeepLinkSource("AirshipMessage"));
            return true;
        }
        // No activity yet: hand the link to the launcher for when it starts
        LauncherActivity.futureDeepLink = deepLinkUri;
        return true;
    }

    @Override
    public void sendEvent(String type, String category, String action, Map<String, String> parameters) {
        // The event is named by type and always carries category. The value keyed by action is
        // added as param when non-empty, then each non-null parameter is added under its string
        // dimension name; for example action x with parameters {x: 5} gives param=5 plus x's
        // dimension name set to 5.
        CustomEvent.Builder builder = new CustomEvent.Builder(type);
        builder.addProperty("category", category);
        if (action != null && !TextUtils.isEmpty(parameters.get(action))) {
            builder.addProperty("param", parameters.get(action));
        }
        for (Map.Entry<String, String> iter : parameters.entrySet()) {
            String value = iter.getValue();
            if (value != null) {
                String name = Analytics.Dimension.stringDimensionFor(iter.getKey());
                builder.addProperty(name, value);
            }
        }
        CustomEvent event = builder.build();
        UAirship.shared().getAnalytics().addEvent(event);
    }

    @Override
    public void setScreen(Activity activity, String name, Map<String, String> parameters) {
        // Only the screen name is tracked; the activity and parameters are not used.
        UAirship.shared().getAnalytics().trackScreen(name);
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void onNewToken(String token) {
        // Passes the new FCM token to the SDK so the channel can register with it.
        AirshipFirebaseIntegration.processNewToken(App.getContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AirshipFirebaseIntegration.processMessageSync(App.getContext(), remoteMessage);
    }

    @Override
    public String getPushIdentifier() {
        // The channel ID serves as the push identifier and can be null, as onAirshipReady allows
        // for.
        return UAirship.shared().getChannel().getId();
    }

    @Override
    public String getPushUserIdentifier() {
        return null;
    }

    @Override
    public void requestPermission(BaseActivity activity) {
        App.getLog().i("Airship Requesting Push Permission");
        // Records that the first permission request has happened before enabling notifications;
        // the activity argument is not used, so onAirshipReady can pass null.
        App.getSharedPreferences().edit().putBoolean("first_notification_permission_request", false).apply();
        UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
    }

    @Override
    public String getCampaignFromBundle(Bundle bundle) {
        return null;
    }

    @Override
    public Uri getDeeplinkfromBundle(Bundle bundle) {
        return null;
    }

    @Override
    public String retrieveValueFromPayload(RemoteMessage message, String key) {
        // Reads the key from the FCM data payload, giving null when it is absent.
        return message.getData().get(key);
    }

    @Override
    public void setUserInfo(Map<String, String> userTrackInfo, Map<String, List<String>> customTags) {
        // The contact changes only when the ID differs: null resets it, any other value identifies
        // it, and an equal ID skips both.
        String newNamedUser = Analytics.UserDimension.userID(userTrackInfo);
        if (!Objects.equals(UAirship.shared().getContact().getNamedUserId(), newNamedUser)) {
            if (newNamedUser == null) {
                UAirship.shared().getContact().reset();
            } else {
                UAirship.shared().getContact().identify(newNamedUser);
            }
        }
        AttributeEditor editor = UAirship.shared().getContact().editAttributes();
        // The user ID key is skipped because it is already the named user, and empty values are
        // skipped; the rest go under their short dimension name, passed through StringUtils.prefix
        // with a 1024 limit.
        for (Map.Entry<String, String> entry : userTrackInfo.entrySet()) {
            if (!"http://schema.pugpig.com/user/id".equals(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                editor.setAttribute(Analytics.UserDimension.shortDimensionFor(entry.getKey()), StringUtils.prefix(entry.getValue(), 1024));
            }
        }
        editor.apply();
        // Tag groups are rewritten only when the map differs from the last one written; for
        // example old {a:[x]} and new {b:[y]} set group a to an empty tag, then set b to {y}, in
        // one apply.
        if (!Objects.equals(this.knownCustomTags, customTags)) {
            TagGroupsEditor groups = UAirship.shared().getChannel().editTagGroups();
            boolean edited = false;
            // Clear the previously known tag groups before setting the new ones
            for (String group : this.knownCustomTags.keySet()) {
                groups.setTag(Analytics.shortCustomTagNameFor(group), "");
                edited = true;
            }
            this.knownCustomTags = customTags;
            for (String group : customTags.keySet()) {
                String shortGroup = Analytics.shortCustomTagNameFor(group);
                List<String> values = customTags.get(group);
                groups.setTags(shortGroup, new HashSet<>(values));
                edited = true;
            }
            if (edited) {
                groups.apply();
            }
        }
    }

    @Override
    public boolean openUri(Context context, Uri uri) {
        if (!"airship".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        List<String> path = uri.getPathSegments();
        if (path == null || path.size() != 1 || !"preferencecenter".equals(uri.getHost())) {
            if ("messages".equals(uri.getHost())) {
                MessageCenter.shared().showMessageCenter();
                return true;
            }
            return true;
        }
        PreferenceCenter.shared().open(path.get(0));
        return true;
    }
}
