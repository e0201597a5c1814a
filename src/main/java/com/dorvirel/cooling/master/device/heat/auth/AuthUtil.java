/*
 * Reads the cached authorization state from default shared preferences and, when needed, asks
 * AuthServer to refresh it. A stored false triggers a recheck on every call. A stored true
 * triggers one only when more than two days have passed since the last verification. The returned
 * Authentication is read right after the check starts, while the server's answer is stored only
 * when its asynchronous task completes.
 */
package com.dorvirel.cooling.master.device.heat.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

public class AuthUtil {
    static final String LAST_AUTH_VERIFICATION_TIME = "lastAuthVerificationTime";
    static final String IS_AUTHENTICATED = "isAuthenticated";
    static final String AUTH_MESSAGE = "authMessage";
    private static final String TAG = AuthUtil.class.getSimpleName();

    private AuthUtil() {

    }

    public static Authentication getAuthenticationInfo(Context context) {
        Authentication authentication;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key counts as authenticated, so a fresh install starts as true.
        if (!prefs.getBoolean(IS_AUTHENTICATED, true)) {
            AuthServer authServer = new AuthServer();
            authServer.checkServer(context);

            authentication = new Authentication();
            authentication.isAuthenticated = prefs.getBoolean(IS_AUTHENTICATED, true);
            authentication.message = prefs.getString(AUTH_MESSAGE, "message");

            Log.i(TAG, "authentication false, message " + authentication.message);
            return authentication;
        }

        // With no stored time, the default 0 makes the age the full current epoch time, so the
        // first call always rechecks.
        long authInvalidateValue = Calendar.getInstance().getTimeInMillis() - prefs.getLong(LAST_AUTH_VERIFICATION_TIME, 0);
        if (authInvalidateValue > AUTHENTICATE_INVALIDATE_DURATION) {
            Log.i(TAG, "auth invalidate");

            AuthServer authServer = new AuthServer();
            authServer.checkServer(context);

        }
        authentication = new Authentication();
        authentication.isAuthenticated = prefs.getBoolean(IS_AUTHENTICATED, true);
        authentication.message = prefs.getString(AUTH_MESSAGE, "message");
        Log.i(TAG, "authentication true, message " + authentication.message);
        return authentication;
    }


    /**
     * Two days in milliseconds: 1000 * 60 * 60 * 24 * 2 = 172,800,000, small enough for int
     * arithmetic before widening to long.
     */
    static final long AUTHENTICATE_INVALIDATE_DURATION = 1000 * 60 * 60 * 24 * 2;
}
