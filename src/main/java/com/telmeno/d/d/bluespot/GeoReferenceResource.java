/*
 * Base class for downloadable resources tied to one floor node and keyed by that node's cell id.
 * Subclasses give the image size in pixels and convert between latitude/longitude and local
 * coordinates; the offset defaults to 0.
 */
package com.telmeno.d.d.bluespot;

import com.telmeno.beacon.FloorNode;
import com.telmeno.storage.ApiUrls;

public abstract class GeoReferenceResource extends DownloadableResource {

    protected String url;
    protected FloorNode group;

    public GeoReferenceResource(FloorNode group, String url, long sourceTime) {
        super(group.getCellId(), sourceTime);
        this.url = url;
        // A url with no "http" anywhere in it is treated as relative and prefixed with the root
        // url, so "/maps/3.png" becomes the root url followed by "/maps/3.png".
        if (!url.contains("http")) {
            this.url = ApiUrls.getRootUrl() + this.url;
        }
        this.group = group;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public abstract int getPixelWidth();

    public abstract int getPixelHeight();

    public float getOffset() {
        return 0;
    }

    public abstract void convertToLocal(double lat, double lng, float[] values);

    public abstract void toGeoCoords(float localX, float localY, double[] localCoords);

    public FloorNode getGroup() {
        return group;
    }
}
