/*
 * Holds a lazily created singleton over the private "APP_PREFERENCE" SharedPreferences, and static
 * helpers that save and load a Bundle as raw Parcel bytes in an app-private file. Each static
 * helper returns the singleton, which is null until getInstance has run.
 */
package com.dorvirel.cooling.master.device.heat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class AppPreferences {

	/**
	 * Package-private; BatteryFragment writes through it directly.
	 */
	SharedPreferences prefs;
	
	private AppPreferences(Context c) {
		prefs = c.getSharedPreferences("APP_PREFERENCE", Context.MODE_PRIVATE);
	}

	static AppPreferences instance;
	public static AppPreferences getInstance(Context context) {
		if(instance == null) {
			// Built from the application context, so it does not hold on to an activity.
			instance = new AppPreferences(context.getApplicationContext());
		}
		return instance;
	}
	
	public final AppPreferences setTutorialViewed(){
		// commit writes synchronously before returning.
		prefs.edit().putBoolean("isTutorialViewed", true).commit();
		return instance;
	}


	/**
	 * A failure is only logged.
	 */
	public static AppPreferences deleteFile(Context c, String fileName) {
		try {
			c.deleteFile(fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instance;
	}

	public static AppPreferences saveBundle(Context c, String fileName, Bundle bundle) {
		// With a null or empty name or a null bundle, nothing is written.
		if (fileName == null || fileName.equals("") || bundle == null) {
			return instance;
		}

		Parcel parcel = Parcel.obtain();
		FileOutputStream fos = null;
		try {
			fos = c.openFileOutput(fileName,Context.MODE_PRIVATE);
            bundle.writeToParcel(parcel, 0);
            // marshall yields the parcel's raw bytes; MODE_PRIVATE overwrites any earlier file.
            fos.write(parcel.marshall());
            fos.flush();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The Parcel is recycled and the file closed on both the success path and the failure
			// path.
			if(parcel!=null) {
				parcel.recycle();
			}
			try {
				if(fos!=null) {
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return instance;
	}

	public static Bundle loadBundle(Context c, String fileName) {
		Parcel parcel = Parcel.obtain();
		Bundle bundle = null;
		try {
			FileInputStream fis = c.openFileInput(fileName);
			// The whole file is read in one read call, sized by the channel length.
			byte[] fileBytes = new byte[(int) fis.getChannel().size()];
			fis.read(fileBytes, 0, fileBytes.length);
			fis.close();

			parcel.unmarshall(fileBytes, 0, fileBytes.length);
            // The position must go back to 0 after unmarshall, or the read starts at the end of
            // the data.
            parcel.setDataPosition(0);
            bundle = parcel.readBundle();
            bundle.putAll(bundle);
		} catch (Exception e) {
			// Any failure, such as a missing file, leaves the result null.
			e.printStackTrace();
		} finally {
			if(parcel!=null) {
				parcel.recycle();
			}
		}
		return bundle;
	}
	
	/**
	 * @return boolean value whether app to cool help is viewed or not
	 */
	public boolean isCheckAppToCoolHelpViewed(){
		return prefs.getBoolean("isCheckAppToCoolHelpViewed", false);
	}
	
	/**
	 * @return boolean value whether add app to ignore help is viewed or not
	 */
	public boolean isAddToIgnoreListHelpViewed(){
		return prefs.getBoolean("isAddToIgnoreListHelpViewed", false);
	}
	
	/**
	 * @return the stored intent serial number
	 */
	public long getIntentSerialNumber(){
		// 0 until a first auto-clean launch increments it.
		return prefs.getLong("intentSerialNumber", 0);
	}

}
