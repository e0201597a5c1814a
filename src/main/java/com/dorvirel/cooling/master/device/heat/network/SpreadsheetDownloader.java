/*
 * Fetches a text page by HTTP GET on a background thread. Back on the main thread, it cuts the
 * JSON object out of the wrapped response and passes it to the callback. Only the first URL given
 * is used. Download failures become a fixed error string that contains no braces, so cutting it
 * throws and the callback is not called. Any response that yields no parsable object is only
 * logged and dropped.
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

public final class SpreadsheetDownloader extends AsyncTask {
    JsonCallback callback;

    public SpreadsheetDownloader(JsonCallback callback) {
        this.callback = callback;
    }

    /**
     * Reads line by line and rejoins with \n, so \r\n endings and a missing final newline both
     * come out as \n-terminated lines. On an IOException it returns whatever was read so far.
     */
    private static String readStream(InputStream is) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        StringBuilder stringBuilder = new StringBuilder();
        try {
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                stringBuilder.append(readLine + "\n");
            }
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                is.close();
            } catch (IOException closeException) {
                closeException.printStackTrace();
            }
        } catch (Throwable t) {
            try {
                is.close();
            } catch (IOException closeException) {
                closeException.printStackTrace();
            }
            throw t;
        }
        return stringBuilder.toString();
    }

    private static String download(String url) throws IOException {
        InputStream inputStream = null;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            // A 10 s read timeout and a 15 s connect timeout; hitting either throws an
            // IOException, which downloadPage turns into the error string.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();
            // For a status of 400 or more, getInputStream throws an IOException, so error pages
            // also end up as the error string.
            urlConnection.getResponseCode();
            inputStream = urlConnection.getInputStream();
            String readStream = readStream(inputStream);
            return readStream;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    private static String downloadPage(String... urls) {
        String download;
        try {
            // Only urls[0] is read; an empty array throws here instead of producing the error
            // string.
            download = download(urls[0]);
        } catch (IOException e) {
            download = "Unable to download the requested page.";
        }
        return download;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return downloadPage((String[]) params);
    }

    @Override
    protected final void onPostExecute(Object result) {
        String response = (String) result;
        Log.i("SpreadSheet", response);
        // The cut keeps text from the second '{' up to, but not including, the last '}'. For
        // cb({"s":1,"table":{"rows":[]}}); it yields {"rows":[]}, so the payload must be the first
        // nested object and must end right before the outer close.
        try {
            // Extract the inner JSON object from the wrapped response
            String substring = response.substring(response.indexOf("{", response.indexOf("{") + 1), response.lastIndexOf("}"));
            this.callback.onResult(new JSONObject(substring));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
