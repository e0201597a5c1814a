/*
 * Sorts RunningItem objects by label, using case-sensitive String ordering of getLabel results.
 */
package com.dorvirel.cooling.master.device.heat;

import java.util.Comparator;

public class RiLabelComparator implements Comparator<RunningItem> {

	@Override
	public int compare(final RunningItem item1, final RunningItem item2) {
		return item1.getLabel().compareTo(item2.getLabel());
	}

}
