/*
 * Runs as an async task that checks whether the context is still available. After the background
 * step, it hands two item lists and two JSON strings to the delegate's onSuccess, but only if the
 * task was not cancelled.
 */
package com.dorvirel.cooling.master.device.heat.tasks;

import android.content.Context;

import com.dorvirel.cooling.master.device.heat.RunningItem;
import com.dorvirel.cooling.master.device.heat.delegates.ILoadAppsTaskDelegate;

import java.util.List;

public class LoadApplicationsTask extends BaseAsyncTask<String, Void, String, ILoadAppsTaskDelegate> {

    private static final String TAG = "LoadApplicationsTask";

    private List<RunningItem> runningApplicationList;
    private List<RunningItem> runningApplicationIgnoredList;
    private String jsRunningApps;
    private String jsIgnoredRunningApps;

    public LoadApplicationsTask(Context context) {
        super(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Cancelling here when the context is gone stops the task from reaching onPostExecute,
        // because a cancelled AsyncTask gets onCancelled instead. The delegate is therefore not
        // called.
        Context context = getContext();
        if (context == null) {
            cancel(true);
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Context context = getContext();

        // The delegate is called only when the context still exists, the task was not cancelled
        // and a delegate is set.
        if (context != null && !isCancelled()) {
            if (getDelegate() != null) {

                getDelegate().onSuccess(context, runningApplicationList, runningApplicationIgnoredList,
                        jsRunningApps, jsIgnoredRunningApps);
            }
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        Context context = getContext();

        if (context == null || isCancelled()) {
            cancel(true);
            return null;
        }

        return null;
    }
}
