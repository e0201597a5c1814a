/*
 * Keeps the notification alarm in line with the isNotificationEnable preference, based on the
 * intent that started this background task. When notifications are off, it unregisters any
 * registered alarm and stops. When they are on, a boot-completed or first-run action registers the
 * alarm if it is not already registered. The notification-alarm action only checks whether the app
 * is in the foreground, and any other action leaves the alarm unchanged.
 */
package com.dorvirel.cooling.master.device.heat;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;

public class NotificationTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = NotificationTask.class.getSimpleName();
    public static final int mNotificationId = 1;
    private Context context;
    private SharedPreferences preferences;
    private Intent intent;

    public NotificationTask(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Reads the default preferences again into a local variable that shadows the field of the
        // same name.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        AlarmManagerHandler alarmManagerHandler = new AlarmManagerHandler(context);
        // A missing key counts as enabled, so notifications are on by default.
        if (!preferences.getBoolean("isNotificationEnable",
                true)) {
            Log.i(TAG, "notifications not enabled");
            if (alarmManagerHandler.isNotificationAlarmRegistered()) {
                Log.w(TAG, "unregister notification, its not enabled");
                alarmManagerHandler.unregisterNotificationAlarm();
            }
            return null;
        }
        Log.i(TAG, "notifications enabled");

        // The intent must carry a non-null action, since equals is called on it directly.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) ||
                intent.getAction().equals(AlarmManagerHandler.ACTION_APP_FIRST_RUN)) {
            Log.i(TAG, intent.getAction());
            // Checking first keeps a repeated boot or first-run broadcast from calling
            // registerNotificationAlarm again.
            if (!alarmManagerHandler.isNotificationAlarmRegistered()) {
                Log.i(TAG, "notifications not registered");
                alarmManagerHandler.registerNotificationAlarm();
                Log.i(TAG, "now notifications are registered");
            } else {
                Log.i(TAG, "notifications already registered");
            }
        } else if (intent.getAction().equals(AlarmManagerHandler.ACTION_NOTIFICATION_ALARM)) {
            if (isAppOnForeground(context)) {
            }
        }
        return null;
    }

    /**
     * Returns true when some running process has this app's package name and foreground
     * importance; a null process list counts as not in the foreground.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance ==
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

}
