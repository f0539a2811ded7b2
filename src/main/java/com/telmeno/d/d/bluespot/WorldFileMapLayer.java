/*
 * Map layer whose pixel-to-geo conversions, size and rotation all come from the WorldFile passed
 * to setWorldFile. Every override reads worldFile, so it must be set before any of them is called.
 */
package com.telmeno.d.d.bluespot;

import com.telmeno.beacon.FloorNode;

public class WorldFileMapLayer extends GeoReferenceResource {

    private WorldFile worldFile;
    private String suffix;

    public WorldFileMapLayer(FloorNode group, String path, long minDate, String suffix) {
        super(group, path, minDate);
        this.suffix = suffix;

    }
    public String getLocalFileName() {
        // The file name is the group identifier followed by the suffix from the constructor.
        return group.buildIdentifier()+suffix;
    }
    public WorldFile getWorldFile() {
        return worldFile;
    }

    public void setWorldFile(WorldFile worldFile) {
        this.worldFile = worldFile;
    }

    @Override
    public void convertToLocal(double latitude, double longitude, float[] out) {
        worldFile.toPixel(latitude, longitude, out);
    }

    /**
     * Returns the world file's rotation in degrees.
     */
    @Override
    public float getOffset() {
        return worldFile.getRotation();
    }

    @Override
    public int getPixelWidth() {
        return worldFile.getWidth();
    }

    @Override
    public int getPixelHeight() {
        return worldFile.getHeight();
    }

    @Override
    public void toGeoCoords(float mapX, float mapY, double[] coordsOut) {
        worldFile.projectPoint(mapX, mapY, coordsOut);
    }


}
