/*
 * Asks a remote spreadsheet for the app's authorization state and stores the answer in the default
 * shared preferences, where AuthManager reads it. It starts a SpreadsheetDownloader on the
 * thread-pool executor only when a network connection is active. The parsed JSON arrives later in
 * the callback. The first row whose first cell is 1 decides the outcome: its second cell sets the
 * flag, its third becomes the message, and both are saved with the current time. If no row
 * qualifies or parsing fails, nothing is written and the old values and timestamp stay.
 */
package com.dorvirel.cooling.master.device.heat.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.dorvirel.cooling.master.device.heat.network.JsonCallback;
import com.dorvirel.cooling.master.device.heat.network.SpreadsheetDownloader;

public class AuthVerifier {

    public static final String TAG = AuthVerifier.class.getSimpleName();

    /**
     * Returns at once; any preference update happens later, when the download callback runs. It is
     * package-private, so only classes in this package can start it.
     */
    final void verifyAuthentication(final Context context) {
        boolean networkAvailable = false;
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no network, so both checks are needed
        // before treating the connection as usable.
        if(activeNetwork != null && activeNetwork.isConnected()) {
            networkAvailable = true;
        }

        if(networkAvailable) {
            final JsonCallback jsonCallback = new JsonCallback() {
                @Override
                public final void onResult(JSONObject response) {
                    JSONArray rows;
                    try {
                        rows = response.getJSONArray("rows");

                        // Expects each row as {c:[status, auth, message]} with a v value in every
                        // cell; a missing cell or a non-numeric value throws and ends the whole
                        // scan.
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject rowObject = rows.getJSONObject(i);
                            JSONArray cellsArray = rowObject.getJSONArray("c");

                            int status = cellsArray.getJSONObject(0).getInt("v");
                            int auth = cellsArray.getJSONObject(1).getInt("v");
                            String message = cellsArray.getJSONObject(2).getString("v");

                            // Rows whose status is not 1 are skipped: for rows with status 0, 1, 1
                            // the second row decides and the third is never read.
                            if (status == 1) {
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                                if (auth == 1) {
                                    Log.i(TAG, "Server: auth true, message " + message);
                                    // A single apply writes the flag, message and timestamp
                                    // together, so AuthManager's two-day clock restarts from this
                                    // answer.
                                    sharedPreferences.edit().putBoolean("isAuthenticated", true).putString("authMessage", message).putLong("lastAuthVerificationTime", Calendar.getInstance().getTimeInMillis()).apply();
                                } else {
                                    Log.i(TAG, "Server: auth true, message " + message);
                                    // Any auth value other than 1, such as 0 or 2, stores false,
                                    // and AuthManager then re-verifies on every call until an
                                    // answer stores true.
                                    sharedPreferences.edit().putBoolean("isAuthenticated", false).putString("authMessage", message).putLong("lastAuthVerificationTime", Calendar.getInstance().getTimeInMillis()).apply();
                                }
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            // Runs on the shared thread pool rather than AsyncTask's serial default executor, so
            // this download does not wait behind other tasks.
            new SpreadsheetDownloader(jsonCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"https://docs.google.com/spreadsheets/d/YOUR_SPREADSHEET_ID/gviz/tq?tq"});
        }
        else {
            Log.i(TAG, "Network available");
            Log.i(TAG, "Authenticate application from server");
        }
    }
}
