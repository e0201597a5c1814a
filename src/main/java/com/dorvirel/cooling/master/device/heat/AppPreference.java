/*
 * Keeps app flags in one private SharedPreferences file and stores Bundles as separate private
 * files. One lazily created instance, built on the application context, serves every caller, and
 * the setters return it so calls can be chained. saveBundle writes a Bundle by marshalling it into
 * a Parcel and writing the bytes to a file named by the key. getBundle reads the whole file back
 * and unmarshalls it, and removeBundle deletes that same file.
 */
package com.dorvirel.cooling.master.device.heat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class AppPreference {
	private static final String APP_PREFERENCE = "APP_PREFERENCE";
	private SharedPreferences preferences;
	private static AppPreference instance;
	
	private AppPreference(Context context){
		this.preferences = context.getSharedPreferences(APP_PREFERENCE, Context.MODE_PRIVATE);
	}
	
	/**
	 * Holds the application context rather than the caller's, so the singleton does not keep an
	 * activity alive.
	 */
	public static AppPreference getInstance(Context context){
		if(instance == null){
			instance = new AppPreference(context.getApplicationContext());
		}
		return instance;
	}
	
	public boolean isAddToIgnoreListHelpViewed(){
		return preferences.getBoolean("isAddToIgnoreListHelpViewed", false);
	}

    public boolean isCheckAppToCoolHelpViewed(){
        return preferences.getBoolean("isCheckAppToCoolHelpViewed", false);
    }

    public boolean isHighTemperatureNotificationEnableViewed(){
        return preferences.getBoolean("isHighTemperatureNotificationEnableViewed", false);
    }

    public boolean isTutorialViewed(){
        return preferences.getBoolean("isTutorialViewed", false);
    }

    public AppPreference setAddToIgnoreListHelpViewed(boolean isViewed){
		// commit writes synchronously before the setter returns.
		preferences.edit().putBoolean("isAddToIgnoreListHelpViewed", isViewed).commit();
		return instance;
	}

    public AppPreference setCheckAppToCoolHelpViewed(boolean isViewed){
        preferences.edit().putBoolean("isCheckAppToCoolHelpViewed", isViewed).commit();
        return instance;
    }

    public AppPreference setHighTemperatureNotificationEnableViewed(boolean isViewed){
        preferences.edit().putBoolean("isHighTemperatureNotificationEnableViewed", isViewed).commit();
        return instance;
    }

    public AppPreference setTutorialViewed(boolean isViewed){
        preferences.edit().putBoolean("isTutorialViewed", isViewed).commit();
        return instance;
    }

    public boolean isPrivacyAgree(){
        return preferences.getBoolean("isPrivacyAgree", false);
    }

    public AppPreference setPrivacyAgree(boolean isPrivacyAgree) {
        // apply writes asynchronously, unlike the other setters, which commit.
        preferences.edit().putBoolean("isPrivacyAgree", isPrivacyAgree).apply();
        return instance;
    }

    public long getIntentSerialNumber() {
        return preferences.getLong("intentSerialNumber", 0);
    }

    public void incrementIntentSerialNumber(){
        // Reads the stored value (0 if it was never set) and stores that value plus one, so the
        // first call leaves 1.
        preferences.edit().putLong("intentSerialNumber", getIntentSerialNumber() + 1).commit();
    }

    /**
     * Deletes the file that saveBundle wrote under the same key; any error is printed and ignored.
     */
    public AppPreference removeBundle(Context context, String key){
		try{
			context.deleteFile(key);
		}catch(Exception e){
			e.printStackTrace();
		}

		return instance;
	}
	
	/**
	 * Returns null if the file is missing or reading fails, because each exception is printed and
	 * bundle stays null.
	 */
	public Bundle getBundle(Context context, String key){
		Bundle bundle = null;
		Parcel parcel = null;
		try {
			parcel = Parcel.obtain();

			FileInputStream fi = context
					.openFileInput(key);
			// The buffer is sized to the whole file, so the complete marshalled Parcel is read in
			// one call.
			byte[] buff = new byte[(int) fi.getChannel().size()];
			fi.read(buff, 0, buff.length);
			fi.close();
			parcel.unmarshall(buff, 0, buff.length);
			// Rewinds the parcel after unmarshalling; otherwise readBundle would start at the end
			// of the data.
			parcel.setDataPosition(0);
			bundle = parcel.readBundle();
			bundle.putAll(bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(parcel != null){
				parcel.recycle();
			}
		}
		
		return bundle;
	}
	
	public AppPreference saveBundle(Context context, String key, Bundle bundle){
		// Writes nothing for a null or empty key or a null bundle, and still returns the instance.
		if (key == null || key.equals("") || bundle == null) {
			return instance;
		}

		Parcel parcel = null;
		FileOutputStream fo = null;
		try {
			parcel = Parcel.obtain();

			fo = context
					.openFileOutput(key, Context.MODE_PRIVATE);
			bundle.writeToParcel(parcel, 0);
			fo.write(parcel.marshall());
			fo.flush();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// The parcel is recycled and the stream closed whether or not the write failed.
			if(parcel != null) {
				parcel.recycle();
			}
			try {
				if(fo != null) {
					fo.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return instance;
	}
}
