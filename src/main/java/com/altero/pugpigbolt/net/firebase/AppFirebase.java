/*
 * Starts Firebase for the app: initialises the default app, logs the installation ID when its
 * asynchronous fetch completes, subscribes to two messaging topics, and sets a crash-report
 * version key when a Firebase app exists. Any exception raised during these steps is logged as a
 * warning and not rethrown.
 */
package com.altero.pugpigbolt.net.firebase;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.altero.pugpigbolt.App;

public class AppFirebase {
    public static boolean isFirebaseAvailable() {
        // True when at least one FirebaseApp has been initialised for the app context.
        return !FirebaseApp.getApps(App.getContext()).isEmpty();
    }

    public static void initialise() {
        try {
            FirebaseApp.initializeApp(App.getContext());
            FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // A failed fetch only logs the exception; the ID is not requested again.
                    if (!task.isSuccessful()) {
                        App.getLog().i("Firebase ID fetch failed " + task.getException());
                        return;
                    }
                    App.getLog().i("Firebase installation ID " + task.getResult());
                }
            });
            FirebaseMessaging.getInstance().subscribeToTopic("contentpushes");
            FirebaseMessaging.getInstance().subscribeToTopic("Android");
            if (isFirebaseAvailable()) {
                FirebaseCrashlytics.getInstance().setCustomKey("BoltVersion", "4.14.0");
            }
        } catch (Exception ex) {
            App.getLog().w("FCM init error: %s", ex.getLocalizedMessage());
        }
    }
}
