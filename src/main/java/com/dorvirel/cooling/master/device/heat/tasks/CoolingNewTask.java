/*
 * Runs one cooldown. In the background it stores the current time as a display string in the
 * default shared preferences. It then asks the ActivityManager to kill the background processes of
 * each package given through setCoolDownApps, and sleeps so the run lasts about
 * cool_down_task_duration. The delegate is told when the task starts and when it ends.
 */
package com.dorvirel.cooling.master.device.heat.tasks;

import android.app.ActivityManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorvirel.cooling.master.device.heat.R;
import com.dorvirel.cooling.master.device.heat.RunningItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CoolingNewTask extends BaseAsyncTask<String, Void, String, ICoolingTaskDelegate> {

    private volatile ArrayList<String> coolDownApps;

    private List<RunningItem> runningApplicationList;
    private List<RunningItem> runningApplicationIgnoredList;
    private String jsRunningApps;
    private String jsIgnoredRunningApps;

    private static final String TAG = CoolingNewTask.class.getSimpleName();

    public CoolingNewTask(Context context) {
        super(context);
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d(TAG, "onPreExecute: ");
        // A missing context cancels the task here, but the delegate's onPreExecute is still
        // called.
        if (getContext() == null) {
            cancel(true);
        }
        if (getDelegate() != null) {
            getDelegate().onPreExecute();
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Log.d(TAG, "onPostExecute: ");
        if (getDelegate() != null) {
            getDelegate().onPostExecute(isCancelled());
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        Log.d(TAG, "doInBackground: ");
        Context context = getContext();
        // Also catches a cancel made in onPreExecute; returning early skips the preference write
        // and the kills.
        if (context == null || isCancelled()) {
            Log.d(TAG, "doInBackground: context " + context + ", isCanceled " + isCancelled());
            cancel(true);
            return null;
        }

        // Written before any kill, even when no package list was set; the pattern gives a 12-hour
        // time with AM or PM.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("lastCoolDownTimeDisplay",
                        new SimpleDateFormat("MMM dd, hh:mm a", Locale.US).format(System.currentTimeMillis()))
                .apply();

        long startTime = System.currentTimeMillis();

        Log.d(TAG, "doInBackground: cooling task started " + startTime);

        // With no list set nothing is killed, but the minimum duration still applies.
        if (coolDownApps != null) {
            ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            for (int i = 0; i < coolDownApps.size(); i++) {
                String packageName = coolDownApps.get(i);
                activityManager.killBackgroundProcesses(packageName);
            }
        }

        long endTime = System.currentTimeMillis();

        // Pads the run to the resource duration. With a value of 3000 and kills taking 200 ms, the
        // task sleeps 2800 ms; a remainder of 10 ms or less, or a negative one, means no sleep.
        long remainingSleepTime = context.getResources().getInteger(R.integer.cool_down_task_duration) - (endTime - startTime);

        if (remainingSleepTime > 10) {
            try {
                Thread.sleep(remainingSleepTime);
            } catch (InterruptedException e) {
                LogE(getClass().getSimpleName(), "Exception", e);
            }
        }

        Log.d(TAG, "doInBackground: cooling task complete " + System.currentTimeMillis());
        return null;
    }

    /**
     * Must be set before doInBackground reaches the kill step; the field is volatile so the
     * background thread sees the reference.
     */
    public void setCoolDownApps(ArrayList<String> coolDownApps) {
        this.coolDownApps = coolDownApps;
    }
}
