package com.dorvirel.cooling.master.device.heat.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorvirel.cooling.master.device.heat.Utils;
import com.dorvirel.cooling.master.device.heat.tasks.Task;

/**
 * Keeps the background temperature watch (tasks/Task) running while temperature notifications are
 * on. The action stop_self_if_required stops the service when they are off.
 */
public class NotificationService extends Service {

    private static final String TAG = NotificationService.class.getSimpleName();
    private Task task;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "stop_self_if_required".equals(intent.getAction())) {
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isNotificationEnable", true)) {
                Log.d(TAG, "onStartCommand: notifications are off, stopping");
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // Only one watch runs at a time; a new one starts when the last has ended.
        if (Utils.isAsyncTaskDead(task)) {
            task = new Task(this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
