/*
 * Watches battery temperature in a background loop for as long as notifications stay enabled. Each
 * pass registers a receiver for the sticky battery-changed broadcast, which delivers a reading at
 * once, and then waits a configured number of minutes. The receiver unregisters itself after each
 * reading. It skips the check when the app is in the foreground or a recent cool-down is still
 * within the ignore window. Above the threshold it sorts running installed apps into ignored and
 * not ignored, and posts a notification that opens MainActivity with both lists as JSON. When
 * notifications are turned off, the loop returns and asks NotificationService to stop itself if
 * required.
 */
package com.dorvirel.cooling.master.device.heat.tasks;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dorvirel.cooling.master.device.heat.AppPreference;
import com.dorvirel.cooling.master.device.heat.CM;
import com.dorvirel.cooling.master.device.heat.MainActivity;
import com.dorvirel.cooling.master.device.heat.ProcessInfo;
import com.dorvirel.cooling.master.device.heat.ProcessInfoNougat;
import com.dorvirel.cooling.master.device.heat.R;
import com.dorvirel.cooling.master.device.heat.RunningItem;
import com.dorvirel.cooling.master.device.heat.Utils;
import com.dorvirel.cooling.master.device.heat.services.NotificationService;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Task extends BaseAsyncTask<String, Void, Void, Void> {

    private static final String TAG = "Task";
    private static final int NOTIFICATION_ID_TEMPERATURE = 2;
    private BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Unregistering at once means each registration in doInBackground yields a single
                // reading. If the receiver is already unregistered, the exception is only printed.
                getContext().unregisterReceiver(this);
                Log.d(TAG, "onReceive: receiver unregistered");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // battery temperature is reported in tenths of a degree
            float temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
            Log.d(TAG, "onReceive: " + temperature);

            if (isAppOnForeground(context)) {
                Log.w(TAG, "Application is on foreground don't show notification");
                return;
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            long lastCoolDownTime = prefs.getLong("lastCoolDownTime",
                    getContext().getResources().getInteger(R.integer.last_cool_down_time));
            // A stored time that is zero or negative counts as no recorded cool-down, so the
            // ignore window is not applied.
            if (lastCoolDownTime > 0) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(lastCoolDownTime);
                // The window end is the last cool-down time plus the configured number of hours.
                c.add(Calendar.HOUR_OF_DAY,
                        getContext().getResources().getInteger(R.integer.ignore_notification_duration));

                // A result of 0 or 1 means the window end is now or still ahead, so the check
                // stops. For example, with a cool-down at 10:00 and a duration of 2, readings are
                // ignored until 12:00.
                if (c.compareTo(Calendar.getInstance()) > -1) {
                    Log.i(TAG, String.format("Last clean up was before %d min",
                            getContext().getResources()
                                    .getInteger(R.integer.ignore_notification_duration))
                    );

                    return;
                }
            }
            // The comparison is made in Celsius against an integer threshold that defaults to 40,
            // and it is strict. So 40.0 does nothing, while 40.1 goes on to check running apps.
            if (temperature > prefs.getInt("temperatureThreshold", 40)) {
                Log.d(TAG, "onReceive: temperature threshold exceeded now check for if extra apps are running");
                checkRunningApps(context, temperature);
            }
        }
    };

    public Task(Context context) {
        setContext(context);
    }

    @Override
    protected Void doInBackground(String... strings) {
        SharedPreferences preferences = null;
        Context context = getContext();

        if (context != null) {
            // Preferences stay null when there is no context, so the loop below never runs.
            preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        }

        // The preference is read again on every pass, so turning notifications off ends the loop
        // at the next pass.
        while (getContext() != null && !isCancelled() && preferences != null) {
            if (preferences.getBoolean("isNotificationEnable", true)) {
                try {
                    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                    getContext().registerReceiver(batteryLevelReceiver, intentFilter);
                    // The latch is never counted down, so the await acts as a timed sleep between
                    // readings. An interrupt only ends that wait early, and the loop continues.
                    CountDownLatch countDownLatch = new CountDownLatch(1);
                    countDownLatch.await(getContext().getResources().getInteger(
                            R.integer.battery_listener_register_interval
                    ), TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                Log.d(TAG, "doInBackground: notifications are disable");
                Intent intent = new Intent(getContext(), NotificationService.class);
                intent.setAction("stop_self_if_required");
                // The service is asked to stop itself if required, and the background work then
                // ends.
                getContext().startService(intent);
                return null;
            }
        }

        Log.d(TAG, "doInBackground: notificationTask loop break (context " + getContext() +
                ", isCancelled " + isCancelled() + ")");

        return null;
    }

    /**
     * Returns true only when a process whose name equals this package name has foreground
     * importance. A null process list returns false.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.
                getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager.getRunningAppProcesses();

        if (appProcesses == null) {
            return false;
        }

        final String packageName = context.getPackageName();

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }

        return false;
    }

    private void notifyUserToCoolDownDevice(Context context, float temperature,
                                            boolean isRunningAppAvailable,
                                            String runningApps,
                                            String ignoredApps) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The setting is checked again because it may have changed since the loop last read it.
        if (!prefs.getBoolean("isNotificationEnable", true)) {
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_action_notifaction)
                .setContentTitle(context.getString(R.string.app_name))
                .setAutoCancel(true);

        String temp = null;
        if (prefs.getBoolean("isTemperatureUnitCelsius", true)) {
            // The value is rounded half up to whole degrees, so 38.5 becomes 39°C.
            temp = BigDecimal.valueOf(temperature).setScale(0, BigDecimal.ROUND_HALF_UP).toString() + "\u00B0" + "C";
            temp = String.format(context.getString(R.string.notification_body_temp_high), temp);
        } else {
            // The Celsius value is converted before rounding. For example, 38.5 × 1.8 + 32 =
            // 101.3, which shows as 101°F.
            float tempF = (temperature * 1.8f) + 32;
            temp = BigDecimal.valueOf(tempF).setScale(0, BigDecimal.ROUND_HALF_UP).toString() + "\u00B0" + "F";
            temp = String.format(context.getString(R.string.notification_body_temp_high), temp);
        }

        if (temp == null || temp.trim().equals("")) {
            return;
        }

        // A failure to decode the large icon is ignored, and the notification is still posted
        // without it.
        try {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        } catch (Exception e) {
        }

        builder.setContentText(temp);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(temp))
                .setWhen(System.currentTimeMillis() + 50)
                .setColor(context.getResources().getColor(R.color.green));

        // When sound is off, only the default lights are requested.
        if (prefs.getBoolean("isSoundEnable", true)) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        } else {
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
        }

        // MainActivity receives the two JSON lists, the temperature and a serial number from
        // AppPreference. The flags reuse an existing top instance instead of stacking a new one.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("auto_clean_running_apps", true);
        intent.putExtra("runningApps", runningApps);
        intent.putExtra("ignoredRunningApps", ignoredApps);
        intent.putExtra("temperature", temperature);
        intent.putExtra("serial_number",
                AppPreference.getInstance(context).getIntentSerialNumber());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 together with FLAG_UPDATE_CURRENT makes each notification replace the
        // extras of the previous pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id means each new temperature notification replaces the previous one.
        manager.notify(NOTIFICATION_ID_TEMPERATURE, builder.build());
    }

    private void checkRunningApps(Context context, float temperature) {
        List<RunningItem> ignoreItem = new ArrayList<>(), runningItem = new ArrayList<>();
        List<RunningItem> installedApps = new Utils().RefreshInstallAppList(context);
        Collection run;
        String selfName = context.getPackageName();
        Log.d(TAG, "doInBackground: installAppsCount " + installedApps.size());

        // From Android N onward the running items come from ProcessInfoNougat. Older versions use
        // the values of ProcessInfo's refreshed map.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            run = new ProcessInfoNougat().getRunningItems(context);
        } else {
            run = new ProcessInfo().refresh().values();
        }

        List<String> ignoredApps = CM.getDatabase(context)
                .getIgnoreListTable()
                .getIgnoredApps();
        // Ignore entries for packages that are no longer installed are deleted from the table
        // first. The in-memory list used below still holds them.
        removeUnInstalledApps(context, installedApps, ignoredApps);

        for (RunningItem pros : (Collection<RunningItem>) run) {
            String pkg = "";

            // The command-line pieces are joined with no separator. The package name is used only
            // when there is no command line.
            if (pros.mCmdline != null) {
                for (int p = 0; p < pros.mCmdline.size(); p++) {
                    pkg += pros.mCmdline.get(p);
                }
            } else if (pros.getPak() != null) {
                pkg = (pros.getPak());
            }

            // Empty names and names containing a slash are skipped, so only names that can match
            // an installed package are kept.
            if(!pkg.equals("") && !pkg.contains("/")){
                pkg = pkg.trim();

                for(int i=0; i < installedApps.size(); i++){
                    // Only processes matching an installed package are kept, and this app's own
                    // package is always excluded.
                    if(!pkg.equals(installedApps.get(i).getPak()) || pkg.equals(selfName)){
                        continue;
                    }

                    boolean isFound = false;
                    for(int j=0; j < ignoredApps.size(); j++){
                        if(pkg.equals(ignoredApps.get(j))){
                            isFound = true;
                            break;
                        }
                    }

                    // The process item receives the trimmed package name and its icon and label.
                    // It then goes into the ignored list unchecked, or into the running list
                    // checked.
                    pros.setPak(pkg);
                    fillData(context.getPackageManager(), pros);

                    if(isFound){
                        pros.setChk(false);
                        pros.isIgnored = true;
                        ignoreItem.add(pros);
                    } else {
                        pros.setChk(true);
                        pros.isIgnored = false;
                        runningItem.add(pros);
                    }
                }
            }
        }

        // The same package can be added more than once, from several processes or matching
        // entries, so both lists go through removeDuplicates before names are collected.
        new Utils().removeDuplicates(ignoreItem);
        new Utils().removeDuplicates(runningItem);

        ArrayList<String> runningPackageNames = new ArrayList<>(),
                ignoredPackageNames = new ArrayList<>();

        for (RunningItem item : runningItem) {
            runningPackageNames.add(item.getPak());
        }

        for (RunningItem item : ignoreItem) {
            ignoredPackageNames.add(item.getPak());
        }

        Gson gson = new Gson();
        String jsonRunningApps = gson.toJson(runningPackageNames);
        String jsonIgnoredApps = gson.toJson(ignoredPackageNames);

        // A notification is posted only when at least one non-ignored app is running. When only
        // ignored apps are found, the result is just logged.
        if (runningItem.size() > 0) {
            Log.d(TAG, "onSuccess: running Apps count " + runningItem.size());
            notifyUserToCoolDownDevice(context, temperature,
                    true, jsonRunningApps,
                    jsonIgnoredApps);
        } else if (ignoreItem.size() > 0) {
            Log.d(TAG, "onSuccess: ignored running app count " + ignoreItem.size());
        } else {
            Log.d(TAG, "onSuccess: no apps are in running state");
        }

    }

    /**
     * Any ignored package name that matches no installed app's package is deleted from the ignore
     * table by name.
     */
    private void removeUnInstalledApps(Context context, List<RunningItem> installedApps, List<String> ignoredApps) {
        for(String app : ignoredApps){

            boolean isUnInstalled = true;
            for(int k=0; k < installedApps.size(); k++){
                if(app.equals(installedApps.get(k).getPak())){
                    isUnInstalled = false;
                }
            }

            // Delete only by package name
            if(isUnInstalled){
                CM.getDatabase(context).getIgnoreListTable()
                        .deleteApp(app);
            }
        }
    }

    /**
     * Items with a null or empty package are left unchanged. When the package lookup fails, the
     * icon is set to null and the label to an empty string.
     */
    private void fillData(PackageManager packageManager, RunningItem item) {
        String pakNameText;
        Drawable dr;
        CharSequence label;

        if (item.getPak() != null) {
            pakNameText = item.getPak();

            if (!pakNameText.equals("")) {
                dr = null;
                try {
                    ApplicationInfo info = packageManager.getApplicationInfo(item.getPak(),
                            PackageManager.GET_META_DATA);
                    dr = packageManager.getApplicationIcon(info);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                item.setIcon(dr);

                label = "";
                try {
                    ApplicationInfo info = packageManager.getApplicationInfo(item.getPak(),
                            PackageManager.GET_META_DATA);
                    label = packageManager.getApplicationLabel(info);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                item.setLabel(label);
            }
        }
    }
}
