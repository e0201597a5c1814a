/*
 * Callback for a screen brought to the foreground; HelpFragment ignores it.
 */
package com.dorvirel.cooling.master.device.heat;

public interface IOnForeground {
    void onForeground();

}
