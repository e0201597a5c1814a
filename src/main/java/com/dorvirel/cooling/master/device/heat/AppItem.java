/*
 * Holds one app or process entry: display data (package, label, icon), two selection flags, and
 * /proc details that ProcessListReader fills in, keyed by the package-private pid. Items sort by
 * label text.
 */
package com.dorvirel.cooling.master.device.heat;

import android.graphics.drawable.Drawable;

import java.util.List;

public final class AppItem implements Comparable {

    public String packageName;
    public CharSequence label;
    public Drawable icon;
    public boolean selected;
    public boolean checked;
    public List<String> cmdline = null;
    public String summary = null;
    public String processName = null;
    public int parentPid = 0;
    public String state = null;
    public int threadCount = 0;
    int pid;

    public final String getLabel() {
        // Concatenating with an empty string turns a null label into the text "null" instead of
        // throwing.
        return "" + this.label;
    }

    @Override
    public final int compareTo(Object other) {
        // Orders by getLabel, as AppLabelComparator does. The argument must be an AppItem.
        return getLabel().compareTo(((AppItem) other).getLabel());
    }
}
