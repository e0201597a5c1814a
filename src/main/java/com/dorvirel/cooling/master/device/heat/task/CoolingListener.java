/*
 * Callbacks for when a task starts and when it finishes.
 */
package com.dorvirel.cooling.master.device.heat.task;

public interface CoolingListener {
    void onStart();
    /**
     * The flag tells a canceled finish apart from a normal one.
     */
    void onFinish(boolean isCanceled);
}
