/*
 * A Region subtype whose static list is shared by the whole process.
 */
package com.telmeno.models;

import java.util.ArrayList;
import java.util.List;

public class RegionList extends Region {

    public static List<RegionList> regions = new ArrayList<>();
}
