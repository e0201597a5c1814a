/*
 * Callback through which a download task delivers its parsed JSON object.
 */
package com.dorvirel.cooling.master.device.heat.network;

import org.json.JSONObject;

/**
 * Handles Asynchronous callback
 */

public interface AsyncResult {
    void onResult(JSONObject object);
}
