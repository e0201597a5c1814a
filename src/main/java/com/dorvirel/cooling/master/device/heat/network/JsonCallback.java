/*
 * Receives the parsed JSON object once a spreadsheet download has finished.
 */
package com.dorvirel.cooling.master.device.heat.network;

import org.json.JSONObject;

public interface JsonCallback {
    void onResult(JSONObject response);
}
