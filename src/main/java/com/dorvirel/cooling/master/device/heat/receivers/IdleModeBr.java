/*
 * Broadcast receiver that only writes a log line for any intent it receives, without reading the
 * intent.
 */
package com.dorvirel.cooling.master.device.heat.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IdleModeBr extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(IdleModeBr.class.getSimpleName(), "idle mode started");
    }
}
