package com.telmeno.d.d.bluespot;

import com.telmeno.beacon.FloorNode;

/**
 * Auxiliary geo-referenced resource of a floor node, downloaded with the other floor resources.
 */
public abstract class RecordQueue extends GeoReferenceResource {

    public RecordQueue(FloorNode group, String url, long sourceTime) {
        super(group, url, sourceTime);
    }
}
