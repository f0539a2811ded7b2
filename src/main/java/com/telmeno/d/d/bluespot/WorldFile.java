/*
 * Holds an affine georeference for a map image, read from an XML world file. load parses the file
 * with SAX into a handler, then copies the "Matrix" coefficients (pixel to longitude/latitude) and
 * the "Inv_matrix" coefficients (longitude/latitude to pixel). It then derives the map's rotation
 * from projected corners. Until load succeeds, every coefficient is zero, so projectPoint puts
 * every pixel at longitude 0, latitude 0.
 */
package com.telmeno.d.d.bluespot;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.telmeno.storage.AndroidLog;
import com.telmeno.storage.GeoMath;

public class WorldFile extends DownloadableResource {

    /**
     * Inverse matrix: maps longitude and latitude back to pixel x and y in toPixel.
     */
    private double invLonX = 0;
    private double invLatX = 0;
    private double invLonY = 0;
    private double invLatY = 0;
    private double invOffsetX = 0;
    private double invOffsetY = 0;

    /**
     * Direct matrix: maps pixel x and y to longitude and latitude in projectPoint.
     */
    private double lonX = 0;
    private double lonY = 0;
    private double latX = 0;
    private double latY = 0;
    private double offsetLon = 0;
    private double offsetLat = 0;

    /**
     * Image size in pixels, set by the constructor and used for the corner projections.
     */
    private int height = 0;
    private int width = 0;
    /**
     * Degrees from atan2, so in the range -180 to 180.
     */
    private float rotation = 0;

    private GeoReferenceResource parent;

    public WorldFile(GeoReferenceResource mapLayer, long minDate, int w, int h) {
        super(mapLayer.getResourceId(), minDate);
        parent = mapLayer;
        width = w;
        height = h;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Collects the coefficients from element attributes only; the empty characters method ignores
     * text content.
     */
    private class WorldFileHandler extends DefaultHandler {

        public double invLonX = 0;
        public double invLatX = 0;
        public double invLonY = 0;
        public double invLatY = 0;
        public double invOffsetX = 0;
        public double invOffsetY = 0;

        public double lonX = 0;
        public double lonY = 0;
        public double latX = 0;
        public double latY = 0;
        public double offsetLon = 0;
        public double offsetLat = 0;

        @Override
        public void characters(char[] arg0, int arg1, int arg2)
                throws SAXException {
        }

        @Override
        public void startElement(String namespace, String localName, String qName,
                                 Attributes attr) throws SAXException {
            if (localName.equalsIgnoreCase("Matrix")) {
                try {
                    // Attributes are read with an empty namespace, and a missing one yields null.
                    // The resulting exception ends the block, so coefficients parsed before it
                    // keep their values and the rest stay zero.
                    lonX = Double.parseDouble(attr.getValue("", "XLon"));
                    lonY = Double.parseDouble(attr.getValue("", "YLon"));
                    latX = Double.parseDouble(attr.getValue("", "XLat"));
                    latY = Double.parseDouble(attr.getValue("", "YLat"));
                    offsetLon = Double.parseDouble(attr.getValue("", "OffsetLon"));
                    offsetLat = Double.parseDouble(attr.getValue("", "OffsetLat"));
                } catch (NumberFormatException | NullPointerException e) {
                    AndroidLog.logError(WorldFileHandler.class.getName(),
                            "Error parsing map direct matrix: " + e.getMessage());
                }
            } else if (localName.equalsIgnoreCase("Inv_matrix")) {
                try {
                    invLonX = Double.parseDouble(attr.getValue("", "LonX"));
                    invLonY = Double.parseDouble(attr.getValue("", "LonY"));
                    invLatX = Double.parseDouble(attr.getValue("", "LatX"));
                    invLatY = Double.parseDouble(attr.getValue("", "LatY"));
                    invOffsetX = Double.parseDouble(attr.getValue("", "OffsetX"));
                    invOffsetY = Double.parseDouble(attr.getValue("", "OffsetY"));
                } catch (NumberFormatException | NullPointerException e) {
                    AndroidLog.logError(WorldFileHandler.class.getName(),
                            "Error parsing map inverse matrix: " + e.getMessage());
                }
            } else {
                // Any other element, including an enclosing root element, only logs a warning.
                AndroidLog.logWarning(WorldFileHandler.class.getName(),
                        "Unexpected contents in world file! " + localName);
            }
        }
    }

    public void load() {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true); // the handler matches elements by local name
        SAXParser saxParser;
        try {
            saxParser = factory.newSAXParser();
            WorldFileHandler fileHandler = new WorldFileHandler();
            File file = new File(getLocalPath());
            saxParser.parse(file, fileHandler);
            // Copied only after a successful parse; on any parser or I/O exception, the previous
            // values and rotation stay.
            invLonX = fileHandler.invLonX;
            invLatX = fileHandler.invLatX;
            invLonY = fileHandler.invLonY;
            invLatY = fileHandler.invLatY;
            invOffsetX = fileHandler.invOffsetX;
            invOffsetY = fileHandler.invOffsetY;

            lonX = fileHandler.lonX;
            lonY = fileHandler.lonY;
            latX = fileHandler.latX;
            latY = fileHandler.latY;
            offsetLon = fileHandler.offsetLon;
            offsetLat = fileHandler.offsetLat;

            computeRotation();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * The output holds longitude at index 0, latitude at 1 and the group's elevation at 2. For
     * example, lonX 0.00001, lonY 0, offsetLon 2.3 and mapX 100 give longitude 2.301.
     */
    public void projectPoint(float mapX, float mapY, double[] coordsOut) {
        coordsOut[0] = lonX * mapX + lonY * mapY + offsetLon;
        coordsOut[1] = latX * mapX + latY * mapY + offsetLat;
        coordsOut[2] = parent.getGroup().getElevation();
    }

    /**
     * Takes latitude before longitude, but writes pixel x to index 0 and y to index 1, cast to
     * float.
     */
    public void toPixel(double lat, double lon, float[] pixelsOut) {
        pixelsOut[0] = (float) (invLonX * lon + invLatX * lat + invOffsetX);
        pixelsOut[1] = (float) (invLonY * lon + invLatY * lat + invOffsetY);
    }

    /**
     * Produces a bearing in degrees. If the left edge runs due north, with equal longitudes and
     * the top latitude higher, then y is 0, x is positive and the rotation is 0.
     */
    public void computeRotation() {
        double p00[] = new double[3];
        double p10[] = new double[3];
        double p01[] = new double[3];
        double p11[] = new double[3];

        projectPoint(0, 0, p00);
        projectPoint(width, 0, p10);
        projectPoint(0, height, p01);
        projectPoint(width, height, p11);

        // Bearing from the bottom-left corner to the top-left corner of the map
        double y = Math.sin(GeoMath.toRadians(p00[0]) - GeoMath.toRadians(p01[0])) *
                Math.cos(GeoMath.toRadians(p00[1]));
        double x = Math.cos(GeoMath.toRadians(p01[1])) * Math.sin(GeoMath.toRadians(p00[1])) -
                Math.sin(GeoMath.toRadians(p01[1])) * Math.cos(GeoMath.toRadians(p00[1])) *
                        Math.cos(GeoMath.toRadians(p00[0]) - GeoMath.toRadians(p01[0]));
        double radians = Math.atan2(y, x);

        rotation = GeoMath.toDegrees(radians);

    }

    /**
     * Named after the group's identifier with ".xml" appended.
     */
    public String getLocalFileName() {
        return parent.getGroup().buildIdentifier() + ".xml";
    }

    public float getRotation() {
        return rotation;
    }

    public GeoReferenceResource getParent() {
        return parent;
    }

    public int getHeight() {
        return height;
    }
}
