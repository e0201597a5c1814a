/*
 * Decides whether the app counts as authenticated by reading three keys from the default shared
 * preferences. It starts a remote check through AuthVerifier when the stored flag is false, or
 * when the last check is more than two days old. That check runs asynchronously, so the values
 * read right after starting it may still be the old ones; a fresh answer shows up on a later call.
 * A missing flag defaults to true, so a first run with no stored data is treated as authenticated.
 * The key names must match the literal strings AuthVerifier writes.
 */
package com.dorvirel.cooling.master.device.heat.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

public class AuthManager {
    private static final String TAG = AuthManager.class.getSimpleName();
    private final static String KEY_IS_AUTHENTICATED = "isAuthenticated";
    private final static String KEY_AUTH_MESSAGE = "authMessage";
    private final static String KEY_LAST_AUTHENTICATION_VERIFICATION_TIME = "lastAuthVerificationTime";

    private AuthManager() {}

    /**
     * Both branches build the result the same way and differ only in when verification starts: on
     * every call while the flag is false, otherwise only when the timestamp is stale.
     */
    public static AuthResult getAuthResult(Context context) {
        AuthResult result;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        
        boolean isAuthenticated = sharedPreferences.getBoolean(KEY_IS_AUTHENTICATED, true);
        if(!isAuthenticated) {
            AuthVerifier authVerifier = new AuthVerifier();
            authVerifier.verifyAuthentication(context);

            result = new AuthResult();
            // Read again right after verification was started; because the download finishes
            // later, this may still return the stored false.
            result.authenticated = sharedPreferences.getBoolean(KEY_IS_AUTHENTICATED, true);
            result.message = sharedPreferences.getString(KEY_AUTH_MESSAGE, "message");
            Log.i(TAG, "authentication false, message " + result.message);
        } else {
            long invalidationTime = 0;
            // The limit below is 2*24*60*60*1000 = 172,800,000 ms, which still fits in an int.
            // With no stored time, the default 0 makes the age equal the whole epoch time, so the
            // first authenticated call re-verifies.
            long lastTime = sharedPreferences.getLong(KEY_LAST_AUTHENTICATION_VERIFICATION_TIME, invalidationTime);
            // Re-verify when the last verification is older than two days
            if(Calendar.getInstance().getTimeInMillis() - lastTime > 2*24*60*60*1000) {
                Log.i(TAG, "auth invalidate");
                AuthVerifier authVerifier = new AuthVerifier();
                authVerifier.verifyAuthentication(context);
            }

            result = new AuthResult();
            result.authenticated = sharedPreferences.getBoolean(KEY_IS_AUTHENTICATED, true);
            result.message = sharedPreferences.getString(KEY_AUTH_MESSAGE, "message");
            Log.i(TAG, "authentication true, message " + result.message);
        }

        return result;
    }
}
