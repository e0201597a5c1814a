/*
 * Collects recently used, user-installed apps from UsageStatsManager. The query window starts at
 * the stored last cool-down time, limited to the last two hours. Collection stops at a random
 * limit of 5 to 8 apps, taken in the order the stats are returned. Each kept app becomes an
 * AppItem that carries only its package name.
 */
package com.dorvirel.cooling.master.device.heat;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Recently used apps helper class
 */

public class RecentAppsHelper {
    private static final String TAG = RecentAppsHelper.class.getSimpleName();

    public static ArrayList getRecentApps(Context context) {
        ArrayList appList = new ArrayList();


        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns -1 when no cool-down time has been stored.
        long lastCoolDownTime = prefs.getLong("lastCoolDownTime", -1L);

        long currentTime = System.currentTimeMillis();

        // 7,200,000 ms is two hours. A missing time or an older one is replaced; for example, a
        // cool-down three hours ago still gives a window of exactly two hours.
        if (lastCoolDownTime < 0 || (currentTime - lastCoolDownTime) >= 7200000L) {
            lastCoolDownTime = currentTime - 7200000L;
        }


        Log.i(TAG, "RefreshInstallAppList: app usage interval " + lastCoolDownTime + " - " + currentTime + " = " + (currentTime - lastCoolDownTime));
        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, lastCoolDownTime, currentTime);

        if (stats != null) {

            // nextInt(4) returns 0 to 3, so the limit is 5 to 8.
            int maxCount = new Random().nextInt(4) + 5;

            for (UsageStats usageStats : stats) {

                if (appList.size() >= maxCount) {
                    Log.i(TAG, "RefreshInstallAppList: maxCount " + maxCount);
                    break;
                }

                Log.i(TAG, "RefreshInstallAppList: " + usageStats.getPackageName() + ": " + (usageStats.getLastTimeUsed() - lastCoolDownTime));

                try {

                    ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(usageStats.getPackageName(), 0);
                    // Skips system apps and packages not flagged as installed.
                    if (appInfo == null || (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (appInfo.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
                        Log.i(TAG, "RefreshInstallAppList: continue without exception ");
                        continue;
                    }

                    // Daily buckets can include apps last used before the window start; those are
                    // dropped.
                    if (usageStats.getLastTimeUsed() < lastCoolDownTime) {
                        Log.i(TAG, "RefreshInstallAppList: continue without exception " + (usageStats.getLastTimeUsed() - lastCoolDownTime));
                        continue;
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    // Packages unknown to the package manager are skipped.
                    Log.i(TAG, "RefreshInstallAppList: continue without exception ");
                    continue;
                }


                AppItem app = new AppItem();
                // Only the package name is set; the label and icon stay null.
                app.packageName = usageStats.getPackageName();
                appList.add(app);
            }
        }

        return appList;
    }
}
