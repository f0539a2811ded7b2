package com.telmeno.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Every compareTo returns 0, so sorting keeps the insertion order.
 */
public class SortableRegion implements Comparable<SortableRegion> {

	/**
	 * This is one static list shared by all users.
	 */
	public static List<SortableRegion> regions = new ArrayList<SortableRegion>();

	// a second list is allocated at class initialisation but not kept
	static {
		new ArrayList<Region>();
	}

	// no ordering between entries
	@Override
	public int compareTo(SortableRegion other) {
		return 0;
	}
}
