package com.telmeno.advertisement;

import java.util.ArrayList;

/**
 * Advertisement structure list
 *
 */
public class AdStructureList extends ArrayList<AdStructure> {

}
