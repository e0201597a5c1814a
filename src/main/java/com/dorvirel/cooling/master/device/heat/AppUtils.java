/*
 * Collects static Android helpers used across the app: reading system bar heights from framework
 * dimension resources, adding a fragment once per tag, removing duplicate package names from app
 * lists, and checking service, task and usage-access state. The one instance method,
 * getInstalledApps, rebuilds the installedApps field on each call and returns that same list, so a
 * list returned by an earlier call is left as it was rather than refilled. No other method reads
 * or writes shared state, and none of them needs a particular call order.
 */
package com.dorvirel.cooling.master.device.heat;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AppUtils {
    private static final String TAG = AppUtils.class.getSimpleName();
    /**
     * Evaluated once when the class loads; true on API 21 and above.
     */
    public static boolean isLollipopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    private ArrayList<AppItem> installedApps = new ArrayList<>();

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the framework's own status_bar_height dimension by name; getIdentifier returns
        // 0 when no such resource exists, which leaves the result at 0 instead of throwing.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static void addFragment(AppCompatActivity activity, Fragment fragment, String tag) {
        // The fragment is added only when no fragment with this tag is already attached, so
        // repeated calls cannot stack duplicates. It is added without a container view and pushed
        // on the back stack under the same tag, so back pops it.
        if (activity != null && fragment != null && tag != null && activity.getSupportFragmentManager().findFragmentByTag(tag) == null) {
            Log.d(TAG, "fragmentAdd: " + fragment.getClass().getSimpleName());
            activity.getSupportFragmentManager().beginTransaction().add(fragment, tag).addToBackStack(tag).commit();
        } else {
            Log.d(TAG, "fragmentAdd: already added " + fragment.getClass().getSimpleName());
        }
    }

    /**
     * Removes later entries whose package name was already seen, keeping the first occurrence and
     * the original order. Example: [a, b, a, c] becomes [a, b, c]. It works in place, so the list
     * must be mutable, and the lookup in the seen list makes it quadratic in size.
     */
    public static void removeDuplicates(List<AppItem> appItems) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < appItems.size(); i++) {
            AppItem appItem = appItems.get(i);
            if (!list.contains(appItem.packageName)) {
                list.add(appItem.packageName);
            } else {
                appItems.remove(i);
                // Steps back so that the element shifted into slot i by the removal is checked
                // next.
                i--;
            }
        }
    }

    /**
     * Matches by fully qualified class name against the services ActivityManager reports, stopping
     * at the first match.
     */
    public static boolean isServiceRunning(Context context, Class<?> cls) {
        boolean running = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(info.service.getClassName())) {
                {
                    running = true;
                    break;
                }
            }
        }
        return running;
    }

    public static boolean isTaskFinished(AsyncTask task) {
        // A null task counts as finished, and so does a cancelled one that is still running, so
        // callers can use this to decide whether a new task may be started.
        return task == null || task.getStatus() == AsyncTask.Status.FINISHED || task.isCancelled();
    }

    public static int getNavigationBarHeight(Context context) {
        int result = 0;
        Resources resources = context.getResources();
        // Same lookup as getStatusBarHeight; 0 means the device defines no navigation bar height
        // resource.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static boolean hasUsageAccessPermission(final Context context) {
        boolean hasUsageAccessPermission = false;
        final AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow reports the usage-stats app op for this app's own uid and package without
        // throwing on error.
        final int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
        switch (mode) {
            // MODE_DEFAULT means the op defers to the PACKAGE_USAGE_STATS permission, so that
            // grant decides. MODE_ALLOWED grants outright, and any other mode, such as ignored or
            // errored, leaves the result false.
            case AppOpsManager.MODE_DEFAULT:
                if (context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED) {
                    hasUsageAccessPermission = true;
                }
                break;
            case AppOpsManager.MODE_ALLOWED:
                hasUsageAccessPermission = true;
                break;
        }
        Log.i(TAG, "hasUsageAccessPermission: " + hasUsageAccessPermission);
        return hasUsageAccessPermission;
    }

    // Lists non-system apps other than this one, falling back to the package manager shell command
    public final ArrayList<AppItem> getInstalledApps(Context context) {
        installedApps = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // Any failure while querying packages is swallowed, keeping whatever was collected so far;
        // an empty result triggers the shell fallback below.
        try {
            for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
                // FLAG_SYSTEM is bit 0, so this keeps packages whose system bit is clear; this
                // app's own package is then skipped as well.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1) {
                    if (!packageName.equals(packageInfo.packageName)) {
                        AppItem appItem = new AppItem();
                        appItem.packageName = packageInfo.packageName;
                        installedApps.add(appItem);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        if (installedApps.isEmpty()) {
            Process process = null;
            try {
                // The -3 option of pm lists third-party packages, one per line in the form
                // package:name.
                process = Runtime.getRuntime().exec("pm list packages -3");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Keeps the text after the first colon, so package:com.example.app yields
                    // com.example.app. A line with no colon gives indexOf -1, so the whole line is
                    // kept.
                    String listedPackageName = line.substring(line.indexOf(':') + 1);
                    if (!packageName.equals(listedPackageName)) {
                        AppItem appItem = new AppItem();
                        appItem.packageName = listedPackageName;
                        installedApps.add(appItem);
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // destroy also closes the process's streams, which the reader wraps.
                if (process != null) {
                    process.destroy();
                }
            }
        }
        return installedApps;
    }
}
