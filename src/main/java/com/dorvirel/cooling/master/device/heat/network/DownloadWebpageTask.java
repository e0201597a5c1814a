/*
 * Fetches a URL with GET on a background thread and reads the whole body as text. On the main
 * thread it cuts a JSON object out of that text and passes it to the AsyncResult callback. A
 * download failure becomes a fixed message that contains no brace, so parsing fails and the
 * callback is not called.
 */
package com.dorvirel.cooling.master.device.heat.network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Downloads json data from server
 */

public class DownloadWebpageTask extends AsyncTask<String, Void, String> {

    AsyncResult callback;

    public DownloadWebpageTask(AsyncResult callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... urls) {

        try {
            // Only the first URL passed to execute is fetched.
            return downloadUrl(urls[0]);
        } catch (IOException e) {
            return "Unable to download the requested page.";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        Log.i("SpreadSheet", result);

        try {
            // Keeps the text from the second '{' up to, but not including, the last '}'. For
            // cb({"v":{"k":1}}); that gives {"k":1}. With fewer than two '{' an index is -1,
            // substring throws, and the catch below absorbs it.
            result = result.substring(result.indexOf("{", result.indexOf("{") + 1), result.lastIndexOf("}"));

            JSONObject object = new JSONObject(result);

            callback.onResult(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String downloadUrl(String myurl) throws IOException {
        InputStream is = null;
        String contentAsString = "";

        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            // An error status makes getInputStream throw IOException, which doInBackground turns
            // into its fallback message.
            conn.getResponseCode();
            is = conn.getInputStream();
            contentAsString = convertStreamToString(is);

        } finally {
            if (is != null) {
                is.close();
            }
        }
        return contentAsString;
    }

    private String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
                // Each line gets a newline appended, so the result ends with one and every line
                // ending comes out as \n.
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

}
