/*
 * Reports whether a task succeeded or failed, without passing any result.
 */
package com.dorvirel.cooling.master.device.heat;

public interface ITaskDelegate {

    void onSuccess();

    void onFailure();

}
