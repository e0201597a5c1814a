/*
 * Sorts AppItems by getLabel text, matching AppItem.compareTo; other argument types throw
 * ClassCastException.
 */
package com.dorvirel.cooling.master.device.heat;

import java.util.Comparator;

public final class AppLabelComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return ((AppItem) first).getLabel().compareTo(((AppItem) second).getLabel());
    }
}
