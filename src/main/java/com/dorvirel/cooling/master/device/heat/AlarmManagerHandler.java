/*
 * Schedules, cancels and checks one repeating broadcast alarm. All three methods build an intent
 * with the same action and request code 0, so the system matches their PendingIntents as one. That
 * match lets cancel and the registration check find the alarm that registerNotificationAlarm set.
 */
package com.dorvirel.cooling.master.device.heat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class AlarmManagerHandler {
    public final static String ACTION_NOTIFICATION_ALARM = "com.dorvirel.action.NOTIFICATION_ALARM";
    public final static String ACTION_APP_FIRST_RUN =  "com.dorvirel.action.APP_FIRST_RUN";

    private Context context;

    public AlarmManagerHandler(Context context) {
        this.context = context;
    }

    public void registerNotificationAlarm(){
        Intent alarmIntent = new Intent(ACTION_NOTIFICATION_ALARM);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // The first delivery is one minute from now: called at time t, it fires at t + 60 s and
        // then every 60000 ms after that.
        c.add(Calendar.MINUTE, 1);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device for each delivery, and setRepeating replaces any earlier
        // alarm with a matching PendingIntent.
        am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), 60000L, pendingIntent);
    }

    public void unregisterNotificationAlarm(){
        Intent alarmIntent = new Intent(ACTION_NOTIFICATION_ALARM);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        // Cancelling the PendingIntent itself, not only the alarm, makes
        // isNotificationAlarmRegistered return false afterwards.
        pendingIntent.cancel();
    }

    public boolean isNotificationAlarmRegistered(){
        Intent alarmIntent = new Intent(ACTION_NOTIFICATION_ALARM);
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so a non-null result
        // means a matching one still exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        return pendingIntent != null;
    }


}
