/*
 * Lists user-installed packages that were used since the last cool-down, based on daily
 * UsageStatsManager statistics, and returns them as RunningItems that carry only the package name.
 * The start of the query window comes from the stored LAST_COOL_DOWN_TIME preference and reaches
 * back at most two hours. A random cap of 5 to 8 limits how many packages are returned. Packages
 * that are system apps, not installed, unknown to PackageManager, or last used before the window
 * start are logged and skipped.
 */
package com.dorvirel.cooling.master.device.heat;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ProcessInfoNougat {

    private static final String TAG = "ProcessInfoNougat";


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ArrayList getRunningItems(Context context) {
        // Raw list whose elements are RunningItem objects.
        ArrayList apps = new ArrayList();

        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        long lastCoolDownTime = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(PowerPlanFragment.LAST_COOL_DOWN_TIME, -1);

        long time = System.currentTimeMillis();

        // 15 * 8 * 60 * 1000 is 7,200,000 ms, which is two hours; a missing value (-1) or an older
        // cool-down moves the start to now minus two hours, while a cool-down 30 minutes ago keeps
        // a 30-minute window.
        if (lastCoolDownTime < 0 || time - lastCoolDownTime >= 15 * 8 * 60 * 1000) {
            lastCoolDownTime = time - 15 * 8 * 60 * 1000;
        }

        Log.i(TAG, "RefreshInstallAppList: app usage interval " + lastCoolDownTime + " - " + time + " = " + (time - lastCoolDownTime));
        // Daily buckets can begin before the window start, which is why each entry's last-used
        // time is checked again below.
        List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, lastCoolDownTime, time);


        if (appList != null) {
            // nextInt(4) gives 0 to 3, so after adding 5 the cap is between 5 and 8.
            int maxCount = new Random().nextInt(8 - 5 + 1);
            maxCount += 5;

            for (UsageStats usageStats : appList) {
                // The cap is checked before each add, so the list never grows past maxCount.
                if (apps.size() >= maxCount) {
                    Log.i(TAG, "RefreshInstallAppList: maxCount " + maxCount);
                    return apps;
                }

                Log.i(TAG, "RefreshInstallAppList: " + usageStats.getPackageName() + ": " + (usageStats.getLastTimeUsed() - lastCoolDownTime));
                try {
                    ApplicationInfo app = context.getPackageManager().getApplicationInfo(usageStats.getPackageName(), 0);
                    if (app != null) {
                        // Only apps that are not flagged as system apps and are still flagged as
                        // installed are kept.
                        if ((app.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 0 &&
                                (app.flags & android.content.pm.ApplicationInfo.FLAG_INSTALLED) != 0) {
                            if (usageStats.getLastTimeUsed() >= lastCoolDownTime) {
                                RunningItem item = new RunningItem();
                                item.setPak(usageStats.getPackageName());
                                apps.add(item);
                            } else {
                                Log.i(TAG, "RefreshInstallAppList: continue without exception " + (usageStats.getLastTimeUsed() - lastCoolDownTime));
                            }
                        } else {
                            Log.i(TAG, "RefreshInstallAppList: continue without exception ");
                        }
                    } else {
                        Log.i(TAG, "RefreshInstallAppList: continue without exception ");
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.i(TAG, "RefreshInstallAppList: continue without exception ");
                }
            }
        }

        return apps;
    }
}
