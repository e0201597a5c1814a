/*
 * Starts a new NotificationTask for each broadcast, with the received context and intent.
 */
package com.dorvirel.cooling.master.device.heat.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvirel.cooling.master.device.heat.NotificationTask;

/**
 * Hands the boot, first-run and notification-alarm broadcasts to NotificationTask.
 */
public class NotificationAlarmBr extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // onReceive does no work itself.
        new NotificationTask(context, intent).execute();
    }
}
