/*
 * Static helpers for an Android app: context lookup, fragment insertion, pixel conversion, service
 * and foreground checks, system bar sizes, view measuring, usage-access checks and right-to-left
 * detection. Most members are static and independent. contain keeps its result in two static
 * fields shared by every caller, so they reflect only the latest call. RefreshInstallAppList
 * replaces the instance's installAppList on each call. It and removeDuplicates work on RunningItem
 * objects compared only by package name.
 */
package com.dorvirel.cooling.master.device.heat;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();
    /**
     * Evaluated once when the class loads and true on API 21 and later; it is public and not
     * final, so any code can reassign it.
     */
    public static boolean LOLLIPOP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    private ArrayList<RunningItem> installAppList = new ArrayList<>();
    /**
     * Result of the latest contain call: 1 for a match, 2 for none, 0 before any call.
     */
    private static int containState = 0;
    /**
     * Index of the latest match found by contain; a miss leaves the earlier index in place.
     */
    private static int containIndex = 0;

    public static boolean isAsyncTaskDead(@Nullable AsyncTask task) {
        // A null task counts as dead, as does a finished one or a cancelled one even while it is
        // still running.
        if (task == null || task.getStatus() == AsyncTask.Status.FINISHED
                || task.isCancelled()) {
            return true;
        }
        return false;
    }

    /**
     * @param context Object
     * @return Application Context
     */
    @Nullable
    public static Context getAppCxt(Context context) {
        if (context == null) {
            return null;
        } else if (context.getApplicationContext() == null) {
            // Falls back to the given context itself, so the result is null only for null input.
            return context;
        } else {
            return context.getApplicationContext();
        }
    }

    /*
     * According to fact, ActionbarSherlock、AppCompatActivity、FragmentActivity
     * and directly inherit from Activity, so direct transformation to Activity
     */
    @Nullable
    public static Activity getActFromCxt(Context context) {
        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            // Unwraps one wrapper layer only; a wrapper around another wrapper around an activity
            // yields null.
            Context baseCxt = ((ContextWrapper) context).getBaseContext();
            if ((baseCxt != null) && (baseCxt instanceof Activity)) {
                return (Activity) baseCxt;
            }
        }
        return null;
    }

    public static void fragmentAdd(BaseActivity ctx, int id, Fragment frag,
                                   String tag) {
        // Skips when any argument is null or the tag is already registered; every skip logs the
        // same "already added" message.
        if (ctx == null || frag == null || tag == null
                || ctx.getSupportFragmentManager().findFragmentByTag(tag) != null) {
            Log.d(TAG, "fragmentAdd: already added " + (frag == null ? null : frag.getClass().getSimpleName()));
            return;
        }
        Log.d(TAG, "fragmentAdd: " + frag.getClass().getSimpleName());
        ctx.getSupportFragmentManager().beginTransaction().add(id, frag, tag)
                .addToBackStack(tag).commit();
    }

    /**
     * @param mListData   list to search
     * @param packageName package name to look for
     * @return 1 if the list holds the package, otherwise 2
     */
    public static int contain(ArrayList<RunningItem> mListData, String packageName) {
        if (mListData.size() == 0) {
            containState = 2;
        }
        // Each miss sets 2, and the first match sets 1 and stops. Example: for packages [a, b] and
        // "B", index 0 sets 2, then index 1 matches case-insensitively, giving state 1 and index
        // 1.
        for (int i = 0; i < mListData.size(); i++) {

            if (mListData.get(i).getPak().equalsIgnoreCase(packageName)) {
                containState = 1;
                containIndex = i;
                break;
            } else {
                containState = 2;
            }
        }
        return containState;
    }

    /**
     * @param dp Object
     * @return px
     */
    public static int dp2px(int dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

        // The cast truncates: with density 2.75, 10 dp gives 27.5 and returns 27.
        return (int) (dp * metrics.density);
    }

    /**
     * @param sp Object
     * @return px
     */
    public static int sp2px(int sp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

        return (int) (sp * metrics.scaledDensity);
    }

    /**
     * @param context      Object
     * @param serviceClass Object
     * @return boolean Value
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every service the system will list; matching is by fully
        // qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param context Object
     * @return Package class name as String
     */
    public static String getFrontActivityName(Context context) {
        String frontActivityName = "";
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> rt = am.getRunningTasks(1);
        if (rt.size() > 0) {
            ActivityManager.RunningTaskInfo ra = rt.get(0);
            return ra.topActivity.getClassName();
        }
        return frontActivityName;
    }

    /**
     * @param context
     * @return status bar height
     */
    public static int getStatusBarHeight(Context context) {
        int height = 0;

        Resources resources = context.getResources();
        // Looks up the framework dimension by name; getIdentifier returns 0 when it is missing,
        // which leaves height at 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = resources.getDimensionPixelSize(resourceId);
        }

        return height;
    }

    /*
     * Navigation bar height acquired
     *
     */
    public static int getNavigationHeight(Context context) {
        int result = 0;
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("navigation_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int[] getViewWidthHeight(View view, int maxWidth) {
        int widthMeasureSpec = 0;
        int heightMeasureSpec = 0;

        // With maxWidth 0, the view's current width is an upper bound, or there is no bound if the
        // view has no width yet. A non-zero maxWidth fixes the width: 300 measures at exactly 300
        // px.
        if (maxWidth == 0) {
            if (view.getWidth() != 0) {
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.AT_MOST);
            } else {
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.UNSPECIFIED);
            }
        } else {
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY);
        }

        if (view.getLayoutParams() == null) {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(lp);
        }

        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthMeasureSpec, heightMeasureSpec);

        int[] ret = {view.getMeasuredWidth(), view.getMeasuredHeight()};

        return ret;
    }

    @NonNull
    public ArrayList<RunningItem> RefreshInstallAppList(Context context) {
        installAppList = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        String packName = context.getPackageName();
        // The first pass uses PackageManager; any exception ends it and keeps the items already
        // collected.
        try {
            for (PackageInfo packageInfo : pm.getInstalledPackages(0)) {
                // FLAG_SYSTEM is bit 0, so the masked value is 0 or 1; system packages and this
                // app's own package are skipped.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1 && !packName.equals(packageInfo.packageName)) {
                    RunningItem runningItem = new RunningItem();
                    runningItem.setPak(packageInfo.packageName);
                    installAppList.add(runningItem);
                }
            }
        } catch (Exception ignored) {
        }

        // The shell listing of third-party packages runs only when the first pass produced
        // nothing.
        if (installAppList.isEmpty()) {
            Process process = null;
            try {

                process = Runtime.getRuntime().exec("pm list packages -3");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // A line such as "package:com.example.app" keeps the part after the colon;
                    // with no colon, indexOf gives -1 and the whole line is kept.
                    line = line.substring(line.indexOf(':') + 1);
                    if (packName.equals(line)) {
                        continue;
                    }
                    RunningItem runningItem = new RunningItem();
                    runningItem.setPak(line);
                    installAppList.add(runningItem);
                }
            } catch (Exception ignored) {
            } finally {
                // destroy also closes the process's streams, which the reader wraps.
                if (process != null) {
                    process.destroy();
                }
            }
        }

        // The same object stays in installAppList, so changes through either reference are shared.
        return installAppList;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static boolean hasUsageAccessPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        boolean granted;
        // MODE_DEFAULT defers to the manifest permission check; any other mode grants access only
        // when it is MODE_ALLOWED.
        if (mode == AppOpsManager.MODE_DEFAULT) {
            granted = (context.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
        } else {
            granted = (mode == AppOpsManager.MODE_ALLOWED);
        }
        Log.i(TAG, "hasUsageAccessPermission: " + granted);
        return granted;
    }

    /**
     * Keeps the first item for each package name and removes later ones in place, preserving
     * order.
     */
    public void removeDuplicates(List<RunningItem> list) {
        ArrayList<String> encountered = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            RunningItem element = list.get(i);
            if (!encountered.contains(element.getPak())) {
                encountered.add(element.getPak());
            }
            else
            {
                list.remove(i);
                // Steps back because removal shifts the next item into index i. Example: [x, y, x,
                // x] removes at index 2, retries index 2 and removes again, leaving [x, y].
                i--;
            }

        }
    }

    public static void setGravityForRtl(TextView textView, int gravity){
        if (isRTL()) {
           textView.setGravity(gravity);
        }
    }

    public static boolean isRTL() {

        return isRTL(Locale.getDefault());
    }

    public static boolean isRTL(Locale locale) {
        // Judges direction from the first character of the locale's display name; an empty display
        // name makes charAt(0) throw.
        final int directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    public static RecyclerView.Adapter addAnimationToAdapter(View view, RecyclerView.Adapter adapter) {
        return adapter;
    }

}
