/*
 * ViewModel holding two observable lists of running items, ordinary and ignored. Each is created
 * on first request and seeded with an empty list, so its value is not null before the first load.
 */
package com.dorvirel.cooling.master.device.heat.livedata;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.dorvirel.cooling.master.device.heat.RunningItem;

import java.util.ArrayList;
import java.util.List;

public class RunningAppsVm extends ViewModel {
    private MutableLiveData<List<RunningItem>> runningApps;
    private MutableLiveData<List<RunningItem>> runningIgnoredApps;

    /**
     * The first call uses setValue, which LiveData allows only on the main thread.
     */
    public MutableLiveData<List<RunningItem>> getRunningApps() {
        if (runningApps == null) {
            runningApps = new MutableLiveData<>();
            runningApps.setValue(new ArrayList<RunningItem>());
        }
        return runningApps;
    }

    public MutableLiveData<List<RunningItem>> getRunningIgnoredApps() {
        if (runningIgnoredApps == null) {
            runningIgnoredApps = new MutableLiveData<>();
            runningIgnoredApps.setValue(new ArrayList<RunningItem>());
        }
        return runningIgnoredApps;
    }
}
