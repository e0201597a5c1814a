/*
 * Runs a background loop that registers a battery-change receiver, then waits for the configured
 * interval, so the receiver runs about once per interval while notifications stay enabled. The
 * receiver unregisters itself and reads the battery temperature. It goes on only when the app is
 * not in the foreground, no cool-down happened within the ignore window, and the temperature
 * exceeds the user's threshold. It then matches running processes against installed apps, splits
 * the matches by the stored ignore list, and posts a notification. Tapping the notification opens
 * MainActivity with both package lists as JSON. The loop ends when the context is gone or the task
 * is cancelled, or returns early, stopping NotificationService, when notifications are turned off.
 */
package com.dorvirel.cooling.master.device.heat.task;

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

import com.dorvirel.cooling.master.device.heat.AppItem;
import com.dorvirel.cooling.master.device.heat.AppPreferences;
import com.dorvirel.cooling.master.device.heat.AppUtils;
import com.dorvirel.cooling.master.device.heat.CM;
import com.dorvirel.cooling.master.device.heat.MainActivity;
import com.dorvirel.cooling.master.device.heat.ProcessListReader;
import com.dorvirel.cooling.master.device.heat.R;
import com.dorvirel.cooling.master.device.heat.RecentAppsHelper;
import com.dorvirel.cooling.master.device.heat.services.NotificationService;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Periodically reads the battery temperature and notifies about running apps
 * when the temperature threshold is exceeded.
 */
public class TemperatureNotificationTask extends DialogTask {

  private static final String TAG = TemperatureNotificationTask.class.getSimpleName();

  public TemperatureNotificationTask(Context context) {
    setContext(context);
  }

  /**
   * Always returns null; the result only ends the task.
   */
  private Void runNotificationLoop() {
    // Preferences are fetched once, but the notification flag is read again on every pass.
    SharedPreferences prefs = null;
    if (getContext() != null) {
      prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    }
    while (getContext() != null && !isCancelled() && prefs != null) {
      boolean isNotificationEnabled = prefs.getBoolean("isNotificationEnable", true);
      if (isNotificationEnabled) {
        try {
          IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
          // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
          // battery state to onReceive almost at once. The receiver unregisters itself, so every
          // pass must register it again.
          getContext().registerReceiver(batteryReceiver, ifilter);
          CountDownLatch countDownLatch = new CountDownLatch(1);
          // Nothing counts the latch down, so await acts as a sleep of
          // battery_listener_register_interval minutes.
          countDownLatch.await(getContext().getResources().getInteger(R.integer.battery_listener_register_interval),
              TimeUnit.MINUTES);
        } catch (InterruptedException e1) {
          // An interrupt only cuts the wait short, and the loop then starts its next pass.
          e1.printStackTrace();
        }
      } else {
        Log.d(TAG, "doInBackground: notifications are disable");
        // Turning notifications off stops the service as well as this loop.
        getContext().stopService(new Intent(getContext(), NotificationService.class));
        return null;
      }
    }

    Log.d(TAG, "doInBackground: notificationTask loop break " +
        "(context " + getContext() +
        ", isCancelled " + isCancelled() + ")");
    return null;
  }

  /**
   * One receiver instance is shared across passes and registered and unregistered once per pass.
   */
  private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent batteryStatus) {
      try {
        // Unregistering first makes each registration produce one handling. An error, for example
        // when the receiver is no longer registered, is only printed.
        getContext().unregisterReceiver(this);
        Log.d(TAG, "onReceive: receiver unregistered");
      } catch (Exception e) {
        e.printStackTrace();
      }
      // EXTRA_TEMPERATURE is in tenths of a degree Celsius. Example: 372 becomes 37.2. A missing
      // extra gives 0.
      float temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
      Log.d(TAG, "onReceive: " + temperature);

      boolean isOnForeground = false;

      // Get the Activity Manager
      ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

      // Get the running app processes
      List<ActivityManager.RunningAppProcessInfo> tasks = manager.getRunningAppProcesses();
      if (tasks != null) {
        // Get the info we need for comparison.
        String thisPackageName = context.getPackageName();

        // Check if our process is in the foreground
        for (ActivityManager.RunningAppProcessInfo task : tasks) {
          // The app counts as foreground only if a process named exactly like this package has
          // IMPORTANCE_FOREGROUND.
          if (task.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
              task.processName.equals(thisPackageName)) {
            isOnForeground = true;
            break;
          }
        }
      }

      if (isOnForeground) {
        // our app is on foreground so mute the temperature notification
        Log.w(TAG, "Application is on foreground don't show notification");
      } else {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The default comes from resources, and a value of 0 or less skips the quiet-window check.
        long lastCoolDownTime = prefs.getLong("lastCoolDownTime",
            getContext().getResources().getInteger(R.integer.last_cool_down_time));
        if (lastCoolDownTime > 0) {
          Calendar lastCoolDownTimeCal = Calendar.getInstance();
          lastCoolDownTimeCal.setTimeInMillis(lastCoolDownTime);
          // The ignore duration is added in hours. Example: a cool-down at 10:00 with a duration
          // of 2 suppresses notifications until 12:00.
          lastCoolDownTimeCal.add(Calendar.HOUR_OF_DAY,
              getContext().getResources().getInteger(R.integer.ignore_notification_duration));
          Calendar nowCal = Calendar.getInstance();
          // A result of 0 or more means the window has not yet ended.
          if (lastCoolDownTimeCal.compareTo(nowCal) >= 0) {
            Log.i(TAG, String.format("Last clean up was before %d min", getContext().getResources()
                .getInteger(R.integer.ignore_notification_duration)));
            // recently cleaned, no notification
            return;
          }
        }

        // The comparison is strict. With the default 40, a reading of 40.0 does nothing and 40.1
        // triggers.
        int temperatureThreshold = prefs.getInt("temperatureThreshold", 40);

        if (temperature > temperatureThreshold) {
          Log.d(TAG, "onReceive: temperature threshold exceeded now check for if extra apps are running");

          // high temperature
          // check for running processes, only installed apps other than this one are counted
          ArrayList<AppItem> ignoredRunningApps = new ArrayList<>();
          ArrayList<AppItem> runningApps = new ArrayList<>();
          AppUtils appUtils = new AppUtils();
          List<AppItem> installedApps = appUtils.getInstalledApps(context);
          String packageName = context.getPackageName();

          Log.d(TAG, "doInBackground: installAppsCount " + installedApps.size());

          // On Android N and later, candidates come from RecentAppsHelper; earlier versions use
          // ProcessListReader. Both branches match in the same way.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            RecentAppsHelper recentAppsHelper = new RecentAppsHelper();
            Collection<AppItem> appItems = recentAppsHelper.getRecentApps(context);

            List<String> ignoreList = CM.coolerDatabase
                .getIgnoreListDao()
                .getIgnoredPackages();

            // This prunes the stored ignore list. Stale names left in the local ignoreList cannot
            // match anyway, because matching below accepts only installed package names.
            removeUnInstalledApps(installedApps, ignoreList);
            for (AppItem appItem : appItems) {
              // Command-line parts are joined with no separator, with packageName as the fallback.
              // Example: ["com.example.app"] gives "com.example.app". Empty names and names
              // containing "/" are skipped.
              String processName = "";
              if (appItem.cmdline != null) {
                for (int j = 0; j < appItem.cmdline.size(); j++) {
                  processName += appItem.cmdline.get(j);
                }
              } else if (appItem.packageName != null) {
                processName = appItem.packageName;
              }

              if (!processName.equals("") && !processName.contains("/")) {
                String processNameTrim = processName.trim();
                // Each installed entry with the same package adds the item again, so duplicates
                // are possible until removeDuplicates runs.
                for (int i = 0; i < installedApps.size(); i++) {
                  if (processNameTrim.equals(installedApps.get(i).packageName)) {
                    if (processNameTrim.equals(packageName)) {
                      // The app's own package is never reported.
                      continue;
                    }

                    boolean isPresentInIgnoreList = false;
                    for (int j = 0; j < ignoreList.size(); j++) {
                      if (processNameTrim.equals(ignoreList.get(j))) {
                        isPresentInIgnoreList = true;
                        break;
                      }
                    }

                    // The trimmed name is written back so the package lists built later use it.
                    appItem.packageName = processNameTrim;
                    // get application info for icon and name
                    PackageManager pm = context.getPackageManager();
                    if (appItem.packageName != null && !appItem.packageName.equals("")) {
                      Drawable icon = null;
                      try {
                        // If the package is not found, icon stays null; the same failure leaves
                        // label as "" below.
                        ApplicationInfo applicationInfo = pm.getApplicationInfo(appItem.packageName, PackageManager.GET_META_DATA);
                        icon = pm.getApplicationIcon(applicationInfo);
                      } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                      }
                      appItem.icon = icon;

                      CharSequence label = "";
                      try {
                        ApplicationInfo applicationInfo = pm.getApplicationInfo(appItem.packageName, PackageManager.GET_META_DATA);
                        label = pm.getApplicationLabel(applicationInfo);
                      } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                      }
                      appItem.label = label;
                    }

                    // Ignored apps get checked=false and selected=true; all others get the reverse
                    // and go to runningApps.
                    if (isPresentInIgnoreList) {
                      appItem.checked = false;
                      appItem.selected = true;
                      ignoredRunningApps.add(appItem);
                    } else {
                      appItem.checked = true;
                      appItem.selected = false;
                      runningApps.add(appItem);
                    }
                  }
                }
              }
            }
          } else {
            // Same matching as the branch above, with processes taken from ProcessListReader.
            ProcessListReader plr = new ProcessListReader();
            Collection<AppItem> processInfos = plr.listProcesses().values();

            List<String> ignoreList = CM.coolerDatabase
                .getIgnoreListDao()
                .getIgnoredPackages();

            removeUnInstalledApps(installedApps, ignoreList);
            for (AppItem appItem : processInfos) {
              String processName = "";
              if (appItem.cmdline != null) {
                for (int j = 0; j < appItem.cmdline.size(); j++) {
                  processName += appItem.cmdline.get(j);
                }
              } else if (appItem.packageName != null) {
                processName = appItem.packageName;
              }

              if (!processName.equals("") && !processName.contains("/")) {
                String processNameTrim = processName.trim();
                for (int i = 0; i < installedApps.size(); i++) {
                  if (processNameTrim.equals(installedApps.get(i).packageName)) {
                    if (processNameTrim.equals(packageName)) {
                      continue;
                    }

                    boolean isPresentInIgnoreList = false;
                    for (int j = 0; j < ignoreList.size(); j++) {
                      if (processNameTrim.equals(ignoreList.get(j))) {
                        isPresentInIgnoreList = true;
                        break;
                      }
                    }

                    appItem.packageName = processNameTrim;
                    // get application info for icon and name
                    PackageManager pm = context.getPackageManager();
                    if (appItem.packageName != null && !appItem.packageName.equals("")) {
                      Drawable icon = null;
                      try {
                        ApplicationInfo applicationInfo = pm.getApplicationInfo(appItem.packageName, PackageManager.GET_META_DATA);
                        icon = pm.getApplicationIcon(applicationInfo);
                      } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                      }
                      appItem.icon = icon;

                      CharSequence label = "";
                      try {
                        ApplicationInfo applicationInfo = pm.getApplicationInfo(appItem.packageName, PackageManager.GET_META_DATA);
                        label = pm.getApplicationLabel(applicationInfo);
                      } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                      }
                      appItem.label = label;
                    }

                    if (isPresentInIgnoreList) {
                      appItem.checked = false;
                      appItem.selected = true;
                      ignoredRunningApps.add(appItem);
                    } else {
                      appItem.checked = true;
                      appItem.selected = false;
                      runningApps.add(appItem);
                    }
                  }
                }
              }
            }
          }
          new AppUtils().removeDuplicates(ignoredRunningApps);
          new AppUtils().removeDuplicates(runningApps);

          // Only package names are serialised. Gson writes a JSON array such as ["a","b"].
          ArrayList<String> packageNames = new ArrayList<>();
          for (AppItem appItem : runningApps) {
            packageNames.add(appItem.packageName);
          }

          ArrayList<String> ignoredPackageNames = new ArrayList<>();
          for (AppItem appItem : ignoredRunningApps) {
            ignoredPackageNames.add(appItem.packageName);
          }

          Gson gson = new Gson();
          String runningAppsJson = gson.toJson(packageNames);
          String ignoredRunningAppsJson = gson.toJson(ignoredPackageNames);

          // A notification is posted only for non-ignored apps; when only ignored apps are
          // running, a log line is written.
          if (runningApps.size() > 0) {
            Log.d(TAG, "onSuccess: running Apps count " + runningApps.size());
            SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);

            // The flag is read again because the user may have turned notifications off during the
            // wait.
            boolean isNotificationEnabled =
                sharedPreferences.getBoolean("isNotificationEnable", true);
            if (isNotificationEnabled) {
              // build the notification
              NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
              builder
                  .setSmallIcon(R.drawable.ic_action_notifaction)
                  .setContentTitle(context.getString(R.string.app_name))
                  .setAutoCancel(true);

              boolean isTempUnitCelsius =
                  sharedPreferences
                      .getBoolean("isTemperatureUnitCelsius", true);

              String finalNotificationBody;
              if (isTempUnitCelsius) {
                // The value is rounded half up to a whole degree. Example: 41.5 gives "42°C".
                String temperatureText = BigDecimal
                    .valueOf(temperature)
                    .setScale(0, BigDecimal.ROUND_HALF_UP).toString() + "°C";
                finalNotificationBody =
                    String.format(context.getString(R.string.notification_body_temp_high), temperatureText);
              } else {
                // make fahrenheit for display only
                String temperatureText = BigDecimal
                    .valueOf((temperature * 1.8f) + 32)
                    .setScale(0, BigDecimal.ROUND_HALF_UP).toString() + "°F";
                finalNotificationBody =
                    String.format(context.getString(R.string.notification_body_temp_high), temperatureText);
              }

              builder
                  .setContentText(finalNotificationBody)
                  .setStyle(new NotificationCompat.BigTextStyle().bigText(finalNotificationBody))
                  .setWhen(System.currentTimeMillis() + 50);
              builder.setLargeIcon(
                  BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
              builder.setColor(context.getResources().getColor(R.color.green));
              boolean isSoundEnabled =
                  sharedPreferences.getBoolean("isSoundEnable", true);
              // Sound on uses the default sound. Otherwise only the default lights are set.
              if (isSoundEnabled) {
                builder.setDefaults(Notification.DEFAULT_SOUND);
              } else {
                builder.setDefaults(Notification.DEFAULT_LIGHTS);
              }
              Intent resultIntent = new Intent(context, MainActivity.class);
              resultIntent.putExtra("auto_clean_running_apps", true);
              resultIntent.putExtra("runningApps", runningAppsJson);
              resultIntent.putExtra("ignoredRunningApps", ignoredRunningAppsJson);
              resultIntent.putExtra("temperature", temperature);
              resultIntent.putExtra("serial_number", AppPreferences
                  .getInstance(context).getIntentSerialNumber());
              // With CLEAR_TOP and SINGLE_TOP, a MainActivity already running is brought back and
              // receives the intent as a new intent, rather than a second copy being created.
              resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
              PendingIntent resultPendingIntent =
                  PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
              builder.setContentIntent(resultPendingIntent);
              NotificationManager mNotificationManager =
                  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
              // The fixed ID 2 makes each new alert replace the previous one.
              mNotificationManager.notify(2, builder.build());
            }
          } else if (ignoredRunningApps.size() > 0) {
            Log.d(TAG, "onSuccess: ignored running app count " + ignoredRunningApps.size());

          } else {
            Log.d(TAG, "onSuccess: no apps are in running state");
          }
        }
      }
    }
  };

  /**
   * Removes from the stored ignore list every package that has no entry in installedApps. With an
   * empty ignoreList, nothing changes.
   */
  private static void removeUnInstalledApps(List<AppItem> installedApps, List<String> ignoreList) {
    for (String ignoreItem : ignoreList) {
      boolean isUnInstalled = true;
      // There is no break, so every installed entry is compared; any single match keeps the
      // ignored package.
      for (int i = 0; i < installedApps.size(); i++) {
        if (ignoreItem.equals(installedApps.get(i).packageName)) {
          isUnInstalled = false;
        }
      }
      if (isUnInstalled) {
        // The deletion goes to the database. The caller's ignoreList argument is not changed by
        // this method.
        CM.coolerDatabase
            .getIgnoreListDao()
            .removeIgnoredPackage(ignoreItem);
      }
    }
  }

  @Override
  protected Object doInBackground(Object[] params) {
    // The whole polling loop runs inside this call and keeps it busy until the loop returns.
    return runNotificationLoop();
  }
}
