package com.telmeno.helpers;

import android.location.Location;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the fixes of a KML file in document order: every "lon,lat[,alt]" tuple of every
 * coordinates element (Point, LineString, ...). Times, accuracy and bearing are not in plain KML
 * and stay unset.
 */
public class KmlParser {
    private final List<Location> locations = new ArrayList<>();

    /**
     * Returns false when the file cannot be read or parsed, or holds no coordinates.
     */
    public boolean load(String filePath) {
        locations.clear();
        try (InputStream in = new FileInputStream(filePath)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "coordinates".equals(parser.getName())) {
                    addCoordinates(parser.nextText());
                }
            }
        } catch (Exception e) {
            Log.alwaysWarn(KmlParser.class.getSimpleName(), "Cannot read " + filePath + ": " + e);
            return false;
        }
        return !locations.isEmpty();
    }

    private void addCoordinates(String text) {
        for (String tuple : text.trim().split("\\s+")) {
            String[] values = tuple.split(",");
            if (values.length < 2) {
                continue;
            }
            Location location = new Location("kml");
            location.setLongitude(Double.parseDouble(values[0]));
            location.setLatitude(Double.parseDouble(values[1]));
            if (values.length > 2) {
                location.setAltitude(Double.parseDouble(values[2]));
            }
            locations.add(location);
        }
    }

    public int getLocationCount() {
        return locations.size();
    }

    public Location getLocation(int index) {
        return locations.get(index);
    }
}
