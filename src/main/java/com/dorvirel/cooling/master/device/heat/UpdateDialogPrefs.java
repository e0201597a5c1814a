/*
 * Writes the update-dialog counters to the app's default shared preferences and logs each change.
 * Both writers use commit, so the value is saved when the call returns.
 */
package com.dorvirel.cooling.master.device.heat;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class UpdateDialogPrefs {

    static final String TAG = UpdateDialogPrefs.class.getSimpleName();
    SharedPreferences preferences;

    public UpdateDialogPrefs(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public final void resetUpdateDialogSessionCount() {
        Log.i(TAG, "resetUpdateDialog: ");
        // -1 is stored under the session count key, which is a different key from the one
        // setSkipUpdateDialogCount writes.
        preferences.edit().putInt("skipUpdateDialogSessionCount", -1).commit();
    }

    public final void setSkipUpdateDialogCount(int count) {
        Log.i(TAG, "skipUpdateDialogCount: " + count);
        preferences.edit().putInt("skipUpdateDialogCount", count).commit();
    }
}
