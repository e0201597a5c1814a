/*
 * Fetches an authorization flag from a remote spreadsheet query and stores the outcome in default
 * shared preferences, where AuthUtil reads it. checkServer starts the download on the thread pool
 * only when a network connection is active. The JSON result comes back through the AsyncResult
 * callback into processJson. That method takes the first row whose first cell is 1 and records the
 * grant, the message and the time of the check.
 */
package com.dorvirel.cooling.master.device.heat.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorvirel.cooling.master.device.heat.network.AsyncResult;
import com.dorvirel.cooling.master.device.heat.network.DownloadWebpageTask;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthServer {
    public static final String TAG = AuthServer.class.getSimpleName();

    void checkServer(final Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Without an active connection nothing is fetched, and the stored values stay as they
        // were.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            // connected to the internet
            new DownloadWebpageTask(new AsyncResult() {
                @Override
                public void onResult(JSONObject object) {
                    processJson(context, object);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    "https://docs.google.com/spreadsheets/d/SPREADSHEET_ID/gviz/tq?tq");
        } else {
            Log.i(TAG, "Network available");
            Log.i(TAG, "Authenticate application from server");
            // not connected to the internet
        }
    }




    private void processJson(final Context context, JSONObject jsonObject) {
        try {
            JSONArray rows = jsonObject.getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                // Cells are read by position: cell 0 marks the authorization row, cell 1 holds the
                // status and cell 2 the message.
                JSONArray c = rows.getJSONObject(i).getJSONArray("c"); //c for cols
                int isAuth = c.getJSONObject(0).getInt("v");
                int status = c.getJSONObject(1).getInt("v");
                String message = c.getJSONObject(2).getString("v");
                if (isAuth == 1) {

                    SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);

                    // Any status other than 1 stores not authenticated. Example: cells [1, 0,
                    // "msg"] store false with "msg", while cells [1, 1, "ok"] store true.
                    if (status != 1) { // no auth
                        Log.i(TAG, "Server: auth true, message " + message);
                        sharedPreferences.edit().putBoolean(AuthUtil.IS_AUTHENTICATED, false).putString(AuthUtil.AUTH_MESSAGE, message).putLong(AuthUtil.LAST_AUTH_VERIFICATION_TIME, Calendar.getInstance().getTimeInMillis()).apply();
                    } else {
                        Log.i(TAG, "Server: auth true, message " + message);
                        sharedPreferences.edit().putBoolean(AuthUtil.IS_AUTHENTICATED, true).
                                putString(AuthUtil.AUTH_MESSAGE, message).
                                putLong(AuthUtil.LAST_AUTH_VERIFICATION_TIME, Calendar.getInstance().getTimeInMillis()).apply();
                    }
                    // Rows after the first match are ignored; if no row matches, preferences are
                    // left unchanged.
                    return;
                }
            }
        } catch (JSONException e) {
            // A missing or wrongly typed field stops processing here before anything is stored.
            e.printStackTrace();
        }
    }
}
