/*
 * Closes the activity it was given as soon as the phone starts ringing or a call goes off-hook,
 * holding that activity only weakly.
 */
package com.dorvirel.cooling.master.device.heat;

import android.app.Activity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.lang.ref.WeakReference;

public class MyPhoneStateListener extends PhoneStateListener {

	private WeakReference<Activity> activityWr;

	MyPhoneStateListener(Activity a) {
		this.activityWr = new WeakReference<>(a);
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
		if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
			if (activityWr != null) {
				// Null once the activity has been garbage collected, in which case nothing is
				// finished.
				Activity a = activityWr.get();
				if (a != null) {
					a.finish();
				}
			}
		}
	}
}
