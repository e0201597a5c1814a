/*
 * Reports whether a broadcast PendingIntent with request code 0 and AlarmManagerHandler's
 * notification action already exists.
 */
package com.dorvirel.cooling.master.device.heat;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class NotificationAlarmChecker {

	Context context;

	public NotificationAlarmChecker(Context context) {
		this.context = context;
	}

	public boolean isAlarmScheduled() {
		// FLAG_NO_CREATE returns null instead of creating one, so a non-null result means a
		// matching PendingIntent exists.
		boolean alarmUp = (PendingIntent.getBroadcast(context, 0,
				new Intent(AlarmManagerHandler.ACTION_NOTIFICATION_ALARM),
				PendingIntent.FLAG_NO_CREATE) != null);

		return alarmUp;
		
	}
}
