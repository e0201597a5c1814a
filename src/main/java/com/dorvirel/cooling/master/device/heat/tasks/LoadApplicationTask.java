/*
 * Builds the running-app lists shown to the user and posts them into RunningAppsVm. In the
 * background it reads running processes, but only once enough minutes have passed since the last
 * cooldown. It keeps those whose name matches an installed package other than this app's own.
 * Using the database ignore list, it splits them into checked ordinary items and unchecked ignored
 * ones, each given an icon and label. Both lists are deduplicated, sorted by label and padded to a
 * minimum run time. Ignore-list rows for packages no longer installed are deleted along the way.
 */
package com.dorvirel.cooling.master.device.heat.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorvirel.cooling.master.device.heat.CM;
import com.dorvirel.cooling.master.device.heat.ProcessInfo;
import com.dorvirel.cooling.master.device.heat.ProcessInfoNougat;
import com.dorvirel.cooling.master.device.heat.R;
import com.dorvirel.cooling.master.device.heat.RiLabelComparator;
import com.dorvirel.cooling.master.device.heat.RunningItem;
import com.dorvirel.cooling.master.device.heat.Utils;
import com.dorvirel.cooling.master.device.heat.device.Ram;
import com.dorvirel.cooling.master.device.heat.livedata.RunningAppsVm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

@SuppressLint("StaticFieldLeak")
public class LoadApplicationTask extends AsyncTask<String, Void, String> {

    private static final String TAG = LoadApplicationTask.class.getSimpleName();
    /**
     * Default shared preferences, holding DELAY_TIME and lastCoolDownTime.
     */
    private final SharedPreferences preferences;
    private Context context;
    private RunningAppsVm runningAppsVm;
    private int usedRamPercent;

    public LoadApplicationTask(Context context, RunningAppsVm runningAppsVm) {
        // Keeps whatever Utils.getAppCxt returns instead of the passed context.
        this.context = Utils.getAppCxt(context);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(Utils.getAppCxt(context));
        this.runningAppsVm = runningAppsVm;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread, so setValue clears both lists at once and observers see empty
        // lists while loading.
        runningAppsVm.getRunningApps().setValue(new ArrayList<RunningItem>());
        runningAppsVm.getRunningIgnoredApps().setValue(new ArrayList<RunningItem>());
    }

    @Override
    protected String doInBackground(String... strings) {

        long startTime = System.currentTimeMillis();

        Log.d(TAG, "doInBackground: load application task started " + startTime);
        final List<RunningItem> installApps = new Utils().RefreshInstallAppList(context);

        String thisApp = context.getPackageName();

        Calendar lastCooledDateTime = Calendar.getInstance();
        int delayTime;

        // DELAY_TIME is in minutes. It is drawn once as 1 or 2 (nextInt(2) gives 0 or 1, plus 1)
        // and then stored. A negative stored value is drawn again, while a stored 0 is kept and
        // means no wait.
        if (preferences.contains("DELAY_TIME")) {
            delayTime = preferences.getInt("DELAY_TIME", 1);
            if (delayTime < 0) {
                delayTime = new Random(System.currentTimeMillis()).nextInt(2) + 1;
                preferences.edit().putInt("DELAY_TIME", delayTime).apply();
            }
        } else {
            delayTime = new Random(System.currentTimeMillis()).nextInt(2) + 1;
            preferences.edit().putInt("DELAY_TIME", delayTime).apply();
        }

        // Processes are read only when lastCoolDownTime plus the delay lies in the past. Example:
        // a delay of 2 with a cooldown 1 minute ago leaves topApps empty. A missing key reads as 0,
        // which is always in the past.
        lastCooledDateTime.setTimeInMillis(preferences.getLong("lastCoolDownTime", 0));
        lastCooledDateTime.add(Calendar.MINUTE, delayTime);

        Collection<RunningItem> topApps = new ArrayList<>();

        if (lastCooledDateTime.getTimeInMillis() < System.currentTimeMillis()) {
            // From Android N on, ProcessInfoNougat supplies the items; earlier versions use the
            // values of ProcessInfo's refreshed map.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                topApps = new ProcessInfoNougat().getRunningItems(context);
            } else
                topApps = new ProcessInfo().refresh().values();
        }

        Log.d(TAG, "" + new SimpleDateFormat("hh:mm:ss").format(lastCooledDateTime.getTimeInMillis()));
        Log.d(TAG, "doInBackground: " + delayTime);
        List<String> ignorePackages = CM.getDatabase(context).getIgnoreListTable().getIgnoredApps();
        // Prunes only the database. ignorePackages still holds the pruned names, but they cannot
        // match below, because a name is used only when it equals an installed package.
        removeUnInstalledApps(context, installApps, ignorePackages);

        final List<RunningItem> runningApplicationList = new ArrayList<>();
        final List<RunningItem> runningApplicationIgnoredList = new ArrayList<>();
        for (RunningItem ri : topApps) {

            String newPack;
            // The name is the command-line pieces joined with no separator, so [com.example.app]
            // gives com.example.app. Without a command line it is the item's package, or empty if
            // that is null.
            if (ri.mCmdline != null) {
                newPack = "";
                for (int j = 0; j < ri.mCmdline.size(); j++) {

                    newPack += ri.mCmdline.get(j);

                }
            } else {

                if (ri.getPak() != null) {
                    newPack = ri.getPak();
                } else {
                    newPack = "";
                }
            }


            // Empty names and names containing a slash, such as a file path, are skipped.
            if (newPack.equals("") || newPack.contains("/"))
                continue;

            // Trimmed only after the checks above, so surrounding spaces do not prevent a match.
            newPack = newPack.trim();
            for (int j = 0; j < installApps.size(); j++) {
                // An item is added once for every installed entry with the same package, so
                // repeated entries give repeated items before removeDuplicates runs.
                if (newPack.equals(installApps.get(j).getPak()) && !thisApp.equals(newPack)) {

                    boolean isIgnored = false;
                    for (int k = 0; k < ignorePackages.size(); k++) {

                        if (newPack.equals(ignorePackages.get(k))) {
                            isIgnored = true;
                            break;
                        }
                    }

                    ri.setPak(newPack);
                    fillData(context.getPackageManager(), ri);
                    // Ignored apps start unchecked and go to the ignored list; the rest start
                    // checked.
                    if (isIgnored) {
                        ri.setChk(false);
                        ri.isIgnored = true;
                        runningApplicationIgnoredList.add(ri);
                    } else {
                        ri.setChk(true);
                        ri.isIgnored = false;
                        runningApplicationList.add(ri);
                    }
                }

            }
        }

        new Utils().removeDuplicates(runningApplicationIgnoredList);
        new Utils().removeDuplicates(runningApplicationList);
        usedRamPercent = new Ram(context).getTotalRamUsedP();
        Collections.sort(runningApplicationIgnoredList, new RiLabelComparator());
        Collections.sort(runningApplicationList, new RiLabelComparator());

        long endTime = System.currentTimeMillis();

        // Same padding as the cooling task: with a resource value of 2000 and 500 ms already
        // spent, the thread sleeps 1500 ms; 10 ms or less is not slept.
        long remainingSleepTime = context.getResources().getInteger(R.integer.load_application_min_time) - (endTime - startTime);

        if (remainingSleepTime > 10) {
            try {
                Thread.sleep(remainingSleepTime);
            } catch (InterruptedException e) {
                Log.e(getClass().getSimpleName(), "Exception", e);
            }
        }

        // postValue, as this runs off the main thread; observers get the lists on the main thread.
        runningAppsVm.getRunningApps().postValue(runningApplicationList);
        runningAppsVm.getRunningIgnoredApps().postValue(runningApplicationIgnoredList);
        Log.d(TAG, "doInBackground: cooling task complete " + System.currentTimeMillis());
        return null;
    }

    /**
     * Cancels the task if it is running.
     */
    public void stop() {
        Log.i(TAG, "onStopExecute: stopping");

        // Only a running task is cancelled. cancel(true) interrupts the thread, which can cut the
        // padding sleep short, and the lists are still posted.
        if (getStatus() == Status.RUNNING) {
            Log.i(TAG, "onStopExecute: stop");
            cancel(true);
        }
    }

    private void removeUnInstalledApps(Context context, List<RunningItem> installApps, List<String> ignorePackages) {

        // Deletes from the database each ignored name that equals no installed item's package.
        for (String packageName : ignorePackages) {
            boolean isUnInstalled = true;

            for (int j = 0; j < installApps.size(); j++) {

                if (packageName.equals(installApps.get(j).getPak())) {
                    isUnInstalled = false;
                }
            }
            if (isUnInstalled) {
                CM.getDatabase(context).getIgnoreListTable().deleteApp(packageName);
            }
        }

    }

    private void fillData(PackageManager pm, RunningItem item) {


        // Items without a package keep their icon and label unchanged.
        if (item.getPak() != null && !item.getPak().equals("")) {
            Drawable icon = null;

            try {
                // A package that cannot be found leaves the icon null; the label lookup below is
                // tried on its own and falls back to an empty string.
                icon = pm.getApplicationIcon(pm.getApplicationInfo(item.getPak(), PackageManager.GET_META_DATA));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();

            }

            item.setIcon(icon);

            java.lang.CharSequence sequence = "";

            try {
                sequence = pm.getApplicationLabel(pm.getApplicationInfo(item.getPak(), PackageManager.GET_META_DATA));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();

            }
            item.setLabel(sequence);
        }

    }
}
