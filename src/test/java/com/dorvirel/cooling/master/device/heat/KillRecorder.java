/*
 * Robolectric shadow that turns killBackgroundProcesses into an append of the package name to a
 * static list, so tests can read back all requested kills in order; nothing is killed.
 */
package com.dorvirel.cooling.master.device.heat;

import android.app.ActivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Records every killBackgroundProcesses call (the stock shadow keeps only the last). */
@Implements(ActivityManager.class)
public class KillRecorder extends ShadowActivityManager {
    static final List<String> killed = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    @Override
    protected void killBackgroundProcesses(String packageName) {
        killed.add(packageName);
    }
}
