/*
 * Callback that receives a context, two lists of running items (the second for ignored apps) and
 * two accompanying strings.
 */
package com.dorvirel.cooling.master.device.heat.delegates;

import android.content.Context;

import com.dorvirel.cooling.master.device.heat.RunningItem;

import java.util.List;

public interface ILoadAppsTaskDelegate {

    void onSuccess(Context context, List<RunningItem> runningApplicationList, List<RunningItem> runningApplicationIgnoredList, String jsRunningApps, String jsIgnoredRunningApps);
}
