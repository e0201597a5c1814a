/*
 * Callbacks that a cooling task makes to its owner around starting, cancelling and finishing.
 */
package com.dorvirel.cooling.master.device.heat.tasks;

public interface ICoolingTaskDelegate {

    void onPreExecute();

    void onCanceled();

    void onPostExecute(boolean isCanceled);
}
