/*
 * Holds the process-wide services as lazily built fields: the analytics tracker, the interstitial
 * ad manager, the update-dialog preferences, remote config and the ignore-list database. Each
 * getter builds its object on the first call and returns the cached one after that. onCreate warms
 * several of them up, in order: the tracker, the notification service start, the remote config
 * fetch, the cooler database, the ad store and, on API 23 and above, the idle-mode receiver.
 * Screens reach them by casting getApplication() to CM, as MainActivity does.
 */
package com.dorvirel.cooling.master.device.heat;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.dorvirel.cooling.master.device.heat.data.Database;
import com.dorvirel.cooling.master.device.heat.database.CoolerDatabase;
import com.dorvirel.cooling.master.device.heat.receivers.IdleModeBr;
import com.dorvirel.cooling.master.device.heat.services.NotificationService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Application subclass whose onCreate runs once per process before any activity, so the public
 * statics tracker and coolerDatabase are filled here before screens read them.
 */
public class CM extends Application {

    /**
     * Static, and checked for null in getTracker, so one tracker serves the whole process.
     */
    public static Tracker tracker;
    /**
     * Replaced by a new instance in each onCreate, so it is non-null for any code that runs after
     * application startup.
     */
    public static CoolerDatabase coolerDatabase;
    FirebaseRemoteConfig remoteConfig;
    private UpdateDialogPrefs settingsStore;
    private InterstitialAdManager adStore;
    private Database database;

    /**
     * The one ignore-list database of the process, opened on first use.
     */
    public static Database getDatabase(Context context) {
        // Throws ClassCastException if the context's application object is not a CM.
        CM app = (CM) context.getApplicationContext();
        if (app.database == null) {
            app.database = new Database(app);
        }
        return app.database;
    }

    /**
     * Synchronized so that two threads calling it together cannot both see null and build two
     * trackers.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");
            tracker.enableExceptionReporting(true);
            tracker.enableAdvertisingIdCollection(true);
            tracker.enableAutoActivityTracking(true);
        }
        return tracker;
    }

    public final InterstitialAdManager getAdStore() {
        if (adStore == null) {
            adStore = new InterstitialAdManager(this);
        }
        return adStore;
    }

    public final void trackScreen(String screenName) {
        Tracker screenTracker = getTracker();
        screenTracker.setScreenName(screenName);
        screenTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public final UpdateDialogPrefs getSettingsStore() {
        if (settingsStore == null) {
            settingsStore = new UpdateDialogPrefs(this);
        }
        return settingsStore;
    }

    public final FirebaseRemoteConfig getRemoteConfig() {
        if (remoteConfig == null) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
            remoteConfig.setConfigSettings(settings);
            // Developer mode uses a short cache expiration
            long cacheExpiration = 3600L;
            // Developer mode is read back from the settings just applied. The builder set no
            // options, so the 3600-second cache normally applies. With that value, values fetched
            // less than an hour ago are reused instead of fetched again.
            if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
                cacheExpiration = 10L;
            }

            // The fetch is asynchronous and the config object is returned at once. Reads made
            // before it completes, such as MainActivity's isDisable check, see the default values
            // or earlier activated ones.
            remoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public final void onComplete(Task<Void> task)
                {
                    if (task.isSuccessful())
                    {
                        Log.i("TAG", "Fetch Succeeded");
                        // Fetched values become visible to getString and getBoolean only after
                        // activation. On failure, the previously active values stay in use.
                        remoteConfig.activateFetched();
                        return;
                    }
                    Log.i("TAG", "Fetch Failed");
                }
            });
        }
        return remoteConfig;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getTracker();
        // Checked first so that launching the process again does not start a second copy of the
        // notification service.
        if (!AppUtils.isServiceRunning(this, NotificationService.class)) {
            Intent intent = new Intent(this, NotificationService.class);
            // "hh" is the 12-hour field, so a start at 14:05:09 sends "02:05:09".
            intent.putExtra("time", new SimpleDateFormat("hh:mm:ss").format(Calendar.getInstance().getTime()));
            startService(intent);
        }
        getRemoteConfig();
        coolerDatabase = new CoolerDatabase(this);
        // Building the ad manager here means it exists before any fragment calls showAd.
        getAdStore();
        // The idle-mode broadcast reaches only receivers registered at run time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            registerReceiver(new IdleModeBr(), new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        }
    }
}
