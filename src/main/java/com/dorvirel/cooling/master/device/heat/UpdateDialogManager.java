package com.dorvirel.cooling.master.device.heat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Manager class to manage update dialog triggers
 *
 */
public class UpdateDialogManager {
	private SharedPreferences preferences;
	Context context;
	UpdateListener listener;

	public UpdateDialogManager(Context context){
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public UpdateDialogManager(Context context, UpdateListener listener){
		this(context);
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Told when the remote config asks for an update of this version.
	 */
	public interface UpdateListener {
		void showUpdateDialog(String url);
	}

	public static class Builder {
		Context context;
		UpdateListener listener;
	}

	public static Builder builder(Context context){
		Builder builder = new Builder();
		builder.context = context;
		return builder;
	}

	/**
	 * The versionName of this install, or null when the package can't be read.
	 */
	public static String getAppVersion(Context context){
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
	private static final String TAG = "UpdateDialogManager";


	/**
	 * Used to increment the session count for cancellation of update dialog.
	 */
	public void incrementSessionCount(){
		Log.i(TAG, "incrementSessionCount: preferences.getInt(\"skipUpdateDialogSessionCount\",-1) " + preferences.getInt("skipUpdateDialogSessionCount", -1));
		// The counter starts at -1 when absent or reset, so the first increment stores 0. With the
		// default limit of 2, the check becomes true after three increments.
		preferences.edit().putInt("skipUpdateDialogSessionCount", preferences.getInt("skipUpdateDialogSessionCount", -1) + 1).commit();
	}

	/**
	 * Used to indicate if session count completion is complete.
	 * @return
	 */
	public boolean  isUpdateDialogCountComplete(){
		Log.i(TAG, "isUpdateDialogCountComplete: " + (preferences.getInt("skipUpdateDialogSessionCount", -1) >= preferences.getInt("skipUpdateDialogCount", 2)));
		// The limit defaults to 2 until skipUpdateDialogCount stores another value.
		return preferences.getInt("skipUpdateDialogSessionCount", -1) >= preferences.getInt("skipUpdateDialogCount", 2);
	}

	/**
	 * Used to reset update dialog
	 */
	public void resetUpdateDialog() {
		Log.i(TAG, "resetUpdateDialog: ");
		// -1 matches the absent default, so counting starts over.
		preferences.edit().putInt("skipUpdateDialogSessionCount", -1).commit();
	}

	public void skipUpdateDialogCount(int count){
		Log.i(TAG, "skipUpdateDialogCount: " + count );
		preferences.edit().putInt("skipUpdateDialogCount", count).commit();

	}

}
