/*
 * Runs a cooling pass in the background: it asks the system to kill the background processes of
 * each package in processNames, then sleeps so the pass lasts at least the configured duration.
 * The delegate receives onStart before the work and onFinish with the cancel state after it.
 * DialogTask holds the context and delegate weakly, so if the context is gone, the task cancels
 * itself instead of working.
 */
package com.dorvirel.cooling.master.device.heat.task;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.dorvirel.cooling.master.device.heat.R;

import java.util.ArrayList;

public class CoolingTask extends DialogTask {

    private static final String TAG = CoolingTask.class.getSimpleName();

    /**
     * Set this before execute. It is volatile so the worker thread sees a list assigned on the
     * calling thread. A null list kills nothing, but the wait still runs.
     */
    public volatile ArrayList<String> processNames;

    public CoolingTask(Context context) {
        super(context);
    }

    private String runCooling() {
        Log.d(TAG, "doInBackground: ");
        Context context = getContext();

        if (context != null && !isCancelled()) {
            long startTime = System.currentTimeMillis();
            Log.d(TAG, "doInBackground: cooling task started "+startTime);

            if(processNames != null) {
                ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
                for(int i=0 ; i<processNames.size(); i++) {
                    activityManager.killBackgroundProcesses(processNames.get(i));
                }
            }

            // Pads to the configured duration: with 3000 ms configured and 400 ms spent killing,
            // diff is 2600 and the thread sleeps 2600 ms. If killing took longer, diff is negative
            // and there is no sleep.
            long diff = context.getResources().getInteger(R.integer.cool_down_task_duration) - (System.currentTimeMillis() - startTime);
            if (diff > 10) {
                try {
                    Thread.sleep(diff);
                } catch (InterruptedException e) {
                    Log.e(getClass().getSimpleName(), "Exception", e);
                }
            }
            Log.d(TAG, "doInBackground: cooling task complete "+System.currentTimeMillis());
        } else {
            Log.d(TAG, "doInBackground: context "+context+", isCanceled "+isCancelled());
            // A cancelled task has AsyncTask call onCancelled instead of onPostExecute, so the
            // delegate gets no onFinish on this path.
            cancel(true);
        }
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runCooling();
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        Log.d(TAG, "onPostExecute: ");

        // The cast requires the delegate to implement CoolingListener; a delegate of any other
        // type throws ClassCastException here and in onPreExecute.
        if(getDelegate() != null) {
            ((CoolingListener)getDelegate()).onFinish(isCancelled());
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d(TAG, "onPreExecute: ");
        if(getContext() == null) {
            // Cancelling before the work starts also routes completion to onCancelled, yet the
            // delegate still receives onStart just below.
            cancel(true);
        }
        if(getDelegate() != null) {
            ((CoolingListener)getDelegate()).onStart();
        }
    }
}
