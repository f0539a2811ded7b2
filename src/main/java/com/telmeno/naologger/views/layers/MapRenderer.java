package com.telmeno.naologger.views.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Typeface;

import com.telmeno.beacon.GeoPoint;
import com.telmeno.beacon.Track;
import com.telmeno.d.d.bluespot.GeoReferenceResource;
import com.telmeno.storage.GeoMath;
import com.telmeno.naologger.views.NaoMapView;

import java.util.List;

/**
 * Transforms the MapView into a 2D space where map and beacon coordinates
 * can be drawn through the current projection. The MapRenderer performs
 * scaling, rotation and translation operations around the current center.
 */
public class MapRenderer {

    protected float centerX = 0;
    protected float centerY = 0;
    /**
     * Until setScale is called, beginDraw shrinks everything to almost nothing.
     */
    protected float scale = 1e-13f;
    /**
     * Stored in radians; getRotationDegrees converts it for canvas calls.
     */
    protected float rotation = 0;

    protected Paint tintPaint = new Paint();
    protected Paint textPaint = new Paint();
    protected Paint labelPaint = new Paint();
    protected Paint linePaint = new Paint();
    protected Paint dashPaint = new Paint();
    protected Paint circlePaint = new Paint();
    protected Paint rectPaint = new Paint();
    protected Canvas canvas;
    protected GeoReferenceResource projection;
    protected Paint bitmapPaint;

    protected NaoMapView mapView;
    protected Paint polygonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapRenderer(NaoMapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Calculates the distance in meters covered by the projection's width
     * using the current projection of the drawer.
     */
    private double getPixelDistanceMeters() {
        // Measures the span from the pixel origin to one projection width along the top row.
        float[] point1 = new float[]{getProjectionWidth(), 0};
        float[] point2 = new float[]{0, 0};
        GeoPoint screen1 = unproject(point2);
        GeoPoint screen2 = unproject(point1);

        return GeoMath.distanceMeters(screen2.getLatitude(), screen2.getLongitude(), screen1.getLatitude(), screen1.getLongitude());
    }

    /**
     * Draws a bitmap at specified displacement
     */
    private void drawBitmapAt(Bitmap bitmap, float left, float top) {
        tintPaint.setAntiAlias(true);
        tintPaint.setAlpha(255);
        canvas.drawBitmap(bitmap, left, top, bitmapPaint);
    }

    /**
     * Applies a LightingColorFilter on the bitmap and draws it at specified
     * colors and displacement
     */
    private void drawTintedBitmap(Bitmap bitmap, int mulColor, int addColor, float left, float top) {
        tintPaint.setAntiAlias(true);
        // LightingColorFilter ignores alpha, so the multiply color's alpha is applied through the
        // paint. The filter stays on tintPaint after this call.
        tintPaint.setAlpha(Color.alpha(mulColor));
        LightingColorFilter lightingFilter = new LightingColorFilter(mulColor, addColor);
        tintPaint.setColorFilter(lightingFilter);
        canvas.drawBitmap(bitmap, left, top, tintPaint);
    }

    /**
     * Draws a circle at specified coordinates in pixel space
     */
    private void drawCircleAt(float x, float y, float radius, Paint paint) {
        canvas.drawCircle(x, y, radius, paint);
    }

    /**
     * Draws a line from point1 to point2
     */
    private void drawLineBetween(GeoPoint point1, GeoPoint point2, Paint linePaint) {
        float[] screen1 = projectPoint(point1);
        float[] screen2 = projectPoint(point2);
        canvas.drawLine(screen1[0], screen1[1], screen2[0], screen2[1], linePaint);
    }

    /**
     * Returns the rotation in degrees of the Map's orientation
     */
    public float getRotationDegrees() {
        return GeoMath.toDegrees(getRotation());
    }

    /**
     * drawMarker uses this value as an angle in degrees.
     */
    public float getZoomLevel() {
        return projection.getOffset();
    }

    /**
     * Returns the GeoMapProjection 
     */
    public GeoReferenceResource getProjection() {
        return projection;
    }

    /**
     * Returns the current Canvas for this view
     */
    public Canvas getCanvas() {
        return canvas;
    }

    /**
     * Translates geo-referenced coordinates to pixel space coordinates using
     * the current projection
     */
    protected float[] project(double latitude, double longitude) {
        float[] local = new float[2];
        projection.convertToLocal(latitude, longitude, local);
        return local;
    }

    /**
     * Translates geo-referenced coordinates to pixel space coordinates using
     * the current projection
     */
    public float[] projectPoint(GeoPoint point) {
        // Latitude is passed first and reaches convertToLocal first, the same order drawShape and
        // drawText use.
        return project(point.getLatitude(), point.getLongitude());
    }

    /**
     * Returns the horizontal center location in pixel space
     */
    public float getCenterX() {
        return centerX;
    }

    /**
     * Returns the vertical center location in pixels space
     */
    public float getCenterY() {
        return centerY;
    }

    /**
     * Returns the projection's pixel height
     */
    public int getTileLevel() {
        return projection.getPixelHeight();
    }

    /**
     * Returns the position at which the pixel located at x and y is located in
     * geo coordinates
     */
    public GeoPoint unproject(float[] point) {
        double outGeoCoords[] = new double[3];
        projection.toGeoCoords(point[0], point[1], outGeoCoords);
        return new GeoPoint(outGeoCoords[0], outGeoCoords[1], outGeoCoords[2]);
    }

    /**
     * Returns the conversion rate between pixels and meters
     */
    public float getPixelsPerMeter() {
        double pixels = getProjectionWidth();
        // For example, 1024 pixels spanning 256 m gives 4 px/m. The top row must span a non-zero
        // distance, or the result is infinite.
        return (float) (pixels / getPixelDistanceMeters());
    }

    /**
     * Returns the current scale of the renderer
     */
    public float getScale() {
        return scale;
    }

    /**
     * Returns the position at which the center of the screen is located in
     * geo coordinates
     */
    public GeoPoint getCenter() {
        // The center is held in projection pixel space, so it is converted back to geo
        // coordinates.
        float screenCenter[] = new float[]{getCenterX(), getCenterY()};
        return unproject(screenCenter);
    }

    /**
     * Returns the size in meters that covers the display diagonally
     */
    public double getMetersPerScreen() {
        // For example, a 1000 px diagonal at scale 2 and 4 px/m covers 1000 / (2 * 4) = 125 m.
        return getDisplayDiagonal() / (getScale() * getPixelsPerMeter());
    }

    /**
     * Returns the projection's width
     */
    public int getProjectionWidth() {
        return projection.getPixelWidth();
    }

    /**
     * Translates all coordinates to the center of the screen and applies a
     * rotation and scale according to the current renderer transforms.
     * This method must be called prior to any draw() operations.
     */
    public void beginDraw(Canvas c) {
        // Every draw helper uses this canvas, and these transforms stay on it for the rest of the
        // frame.
        canvas = c;
        // Rotation and scale pivot on the center, so the center maps to itself. This translation
        // then places it at the middle of the display.
        canvas.translate(-centerX + mapView.getmDisplayWidth() / 2, -centerY + mapView.getmDisplayHeight() / 2);
        canvas.rotate(getRotationDegrees(), centerX, centerY);
        canvas.scale(scale, scale, centerX, centerY);
    }

    /**
     * Rotates current canvas by specified angle at center
     */
    public void rotateAtCenter(float angle) {
        canvas.rotate(angle, getCenterX(), getCenterY());
    }

    /**
     * Rotates current canvas by specified angle and specifies an origin point.
     */
    public void rotateAt(float angle, float x, float y) {
        canvas.rotate(angle, x, y);
    }

    /**
     * Scales current canvas by specified scale at center
     */
    public void scaleAtCenter(float scale) {
        canvas.scale(scale, scale, getCenterX(), getCenterY());
    }

    /**
     * Scales current canvas by specified scale and specifies an origin point.
     */
    public void scaleAt(float scale, float x, float y) {
        canvas.scale(scale, scale, x, y);
    }

    /**
     * Sets the Renderer's rotation without modifying the projection
     */
    public void setRotation(float rotation) {
        // Wrapped before use. moveOverlay gets the old and new angles in degrees, so this.rotation
        // must keep the old value until after the call.
        rotation = (float) GeoMath.wrapRadians(rotation);
        mapView.getNaoMapController().moveOverlay(
                (float) (180.0f * this.rotation / Math.PI), (float) (180.0f * rotation / Math.PI));
        this.rotation = rotation;
    }


    /**
     * Sets the current project for this renderer
     */
    public void setProjection(GeoReferenceResource projection) {
        this.projection = projection;
    }

    /**
     * Sets the canvas for the current drawing operation (usually called by
     * onDraw)
     */
    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Sets the center of the renderer in pixel space coordinates
     */
    public void setCenter(float screenX, float screenY) {
        centerX = screenX;
        centerY = screenY;
    }

    /**
     * Sets the scale of the renderer
     */
    public void setScale(float aScale) {
        scale = aScale;
    }

    protected void setStrokeAndColor(int color, float mWidth, Paint paint) {
        paint.setStrokeWidth(mWidth);
        paint.setColor(color);
    }

    /**
     * Returns the diagonal size in pixels of the current map view display
     */
    public double getDisplayDiagonal(){
        double hSq = mapView.getmDisplayHeight();
        double wSq = mapView.getmDisplayWidth();
        // Despite their names, hSq and wSq are plain dimensions. For example, 1080 x 1920 gives
        // about 2203 px.
        return Math.sqrt(hSq * hSq + wSq * wSq);
    }

    /**
     * Draws a line of arrows between the two given locations with the given arrow size in pixels
     */
    public void drawArrowLine(GeoPoint gcPoint1, GeoPoint gcPoint2, int color, float width) {
        linePaint.setColor(color);
        final Path arrow = new Path();
        // The arrow is width long and width tall, with a notch at width/4 at the tail.
        arrow.moveTo(0, -width / 2);
        arrow.lineTo(width - width / 4, -width / 2);
        arrow.lineTo(width, 0);
        arrow.lineTo(width - width / 4, width / 2);
        arrow.lineTo(0, width / 2);
        arrow.lineTo(0 + width / 4, 0);
        arrow.close();
        // One arrow is stamped every 1.25 * width, starting 0.2 * width in, and each is turned
        // along the line. At width 20 that means 20 px arrows every 25 px. The effect stays on the
        // shared linePaint until drawLine or drawOffsetLine resets it.
        PathDashPathEffect pathDashPathEffect = new PathDashPathEffect(arrow, width * 5 / 4, width * 1 / 5, PathDashPathEffect.Style.ROTATE);
        linePaint.setPathEffect(pathDashPathEffect);
        drawLineBetween(gcPoint1, gcPoint2, linePaint);
    }

    /**
     * Draw a dashed line between the two given locations with the given stroke width in pixels
     */
    public void drawDashedLine(GeoPoint gcPoint1, GeoPoint gcPoint2, int color, float width) {
        dashPaint.setStrokeWidth(width);
        dashPaint.setColor(color);
        // Dividing by the scale keeps dashes at 8 px and gaps at 5 px on screen after canvas
        // scaling. At scale 2 that is 4 and 2.5 canvas units.
        float dash = 8 / getScale();
        float space = 5 / getScale();
        float[] dashes = new float[]{dash, space};

        DashPathEffect effect = new DashPathEffect(dashes, 0);
        dashPaint.setPathEffect(effect);
        drawLineBetween(gcPoint1, gcPoint2, dashPaint);
    }


    /**
     * Draw the given icon, rotated so that it looks like it's on the ground next to the marker
     */
    public void drawRotatedIcon(int iconId, float x, float y) {
        // Undoing the map rotation around the point keeps the icon upright on screen. The rotation
        // is restored afterwards for later draws. Half the icon size is subtracted to center the
        // icon on the point.
        rotateAt(-getRotationDegrees(), x, y);
        drawIcon(iconId, x - (mapView.getIconProvider().getGpsPositionWidth() / 2), y - (mapView.getIconProvider().getGpsPositionHeight() / 2));
        rotateAt(getRotationDegrees(), x, y);
    }

    /**
     * Draw the given icon at the given location
     */
    public void drawIcon(int iconId, float x, float y) {
        drawBitmapAt(mapView.getIconProvider().getIconBitmap(iconId), x, y);
    }

    /**
     * Draw the given icon, tinted with the given colors, at the given location
     */
    public void drawTintedIcon(int iconId, int mulColor, int addColor, float x, float y) {
        drawTintedBitmap(mapView.getIconProvider().getIconBitmap(iconId), mulColor, addColor, x, y);
    }


    /**
     * Draw the given icon and label at the given location
     */
    public void drawLabeledIcon(int iconId, float x, float y, String label) {
        rotateAt(-getRotationDegrees(), x, y);
        Bitmap icon = mapView.getIconProvider().getIconBitmap(iconId);
        drawIcon(iconId, x - mapView.getIconProvider().getBwPositionWidth() / 2, y - mapView.getIconProvider().getBwPositionHeight() / 2);
        rotateAt(getRotationDegrees(), x, y);
        if (label != null) {
            labelPaint.setAntiAlias(true);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
            // Text is half the icon height. The baseline drops by a third of the text size to sit
            // roughly mid-icon.
            labelPaint.setTextSize(icon.getHeight() / 2);
            rotateAt(-getRotationDegrees(), x, y);
            canvas.drawText(label, x, y + labelPaint.getTextSize() / 3, labelPaint);
            rotateAt(getRotationDegrees(), x, y);
        }
    }

    /**
     * Draws a centered bitmap at specified displacement
     */
    public void drawCenteredIcon(int iconId, float x, float y) {
        rotateAt(-getRotationDegrees(), x, y);
        drawIcon(iconId, x - mapView.getIconProvider().getOsPositionWidth() / 2, y - mapView.getIconProvider().getOsPositionHeight() / 2);
        rotateAt(getRotationDegrees(), x, y);
    }

    /**
     * Draws the filled polygon traced by the coordinate sequence, outlined with
     * the given line color and stroke width in meters when the line color is not 0
     */
    public void drawPolygon(float[] x, float[] y, int strokeColor, int lineColor, float strokeWidth) {
        // The fill pass comes first. The optional outline then strokes the same path.
        polygonPaint.setStrokeWidth(0);
        polygonPaint.setColor(strokeColor);
        polygonPaint.setStyle(Paint.Style.FILL);
        polygonPaint.setAntiAlias(true);

        Path path = new Path();
        // With EVEN_ODD, regions the outline crosses an even number of times render as holes.
        path.setFillType(Path.FillType.EVEN_ODD);
        // Needs at least one point, and y must be at least as long as x.
        path.moveTo(x[0], y[0]);
        for(int i = 1; i < x.length; i++) {
            path.lineTo(x[i], y[i]);
        }
        path.close();
        canvas.drawPath(path, polygonPaint);

        // check if stroke needs to be drawn
        if (lineColor == 0){
            return;
        }

        // The width is given in meters. For example, 0.5 m at 4 px/m becomes a 2 px stroke.
        polygonPaint.setStrokeWidth(strokeWidth * getPixelsPerMeter());
        polygonPaint.setColor(lineColor);
        polygonPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, polygonPaint);

    }

    /**
     * Draws a simple circle the given parameters
     */
    public void drawCircle(float x, float y, float radius, int color) {
        circlePaint.setColor(color);
        drawCircleAt(x, y, radius, circlePaint);
    }

    // Draws a solid circle of specified radius at specified coordinates and
    // color
    public void drawPointCircle(GeoPoint point, float radius, int color) {
        circlePaint.setColor(color);
        float[] coords = projectPoint(point);
        drawCircleAt(coords[0], coords[1], radius, circlePaint);

    }

    /**
     * Draws a shape specified by the sequence of points
     */
    public void drawShape(Track track, int lineColor, float width) {
        // The track id is used as the fill color.
        int color = track.getTrackId();
        List<GeoPoint> points = track.getPoints();
        float[] xCoords = new float[points.size()];
        float[] yCoords = new float[points.size()];
        int i = 0;
        for (GeoPoint point : points) {
            float[] dst = new float[2];
            projection.convertToLocal(point.getLatitude(), point.getLongitude(), dst);
            xCoords[i] = dst[0];
            yCoords[i] = dst[1];
            i++;
        }
        drawPolygon(xCoords, yCoords, color, lineColor, width);
    }

    /**
     * Draws a rectangle at specified coordinates, dimensions and color,
     * outlined only when the stroke width is positive
     */
    public void drawRect(int color, float left, float top, float width, float height,
                         float strokeWidth) {
        rectPaint.setStrokeWidth(strokeWidth);
        if (strokeWidth > 0) rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setColor(color);
        canvas.drawRect(left, top, left + width, top + height, rectPaint);
        // Style goes back to FILL, so a zero stroke width on the next call draws a filled
        // rectangle.
        rectPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws a line from point1 to point2
     */
    public void drawLine(GeoPoint point1, GeoPoint point2, int color, float strokeWidth) {
        linePaint.setPathEffect(null);
        setStrokeAndColor(color, strokeWidth, linePaint);
        drawLineBetween(point1, point2, linePaint);
    }

    /**
     * Draws a line from point1 to point2 shifted perpendicularly by the given
     * offset from both points
     */
    public void drawOffsetLine(
            GeoPoint point1, GeoPoint point2,
            float offset, int color, float strokeWidth) {
        linePaint.setPathEffect(null);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setColor(color);
        float[] screen1 = projectPoint(point1);
        float[] screen2 = projectPoint(point2);
        float xDiff = screen2[0] - screen1[0];
        float yDiff = screen2[1] - screen1[1];
        float length = (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
        // This offsets along the perpendicular (yDiff, -xDiff) / length. For (0,0) to (10,0) with
        // offset 3, the line moves by (0, -3). Identical projected points give length 0 and NaN
        // coordinates.
        float xOffset = (offset * yDiff) / length;
        float yOffset = (-offset * xDiff) / length;
        canvas.drawLine(screen1[0] + xOffset, screen1[1] + yOffset, screen2[0]
                + xOffset, screen2[1] + yOffset, linePaint);
    }

    /**
     * Draws the specified string at a given rotation, color and alignment at
     * the specified geo coordinates
     */
    public void drawText(String text, double longitude, double latitude, float size,
                         float rotation, int color, int strokeColor, float strokeWidth, String alignment) {
        textPaint.setAntiAlias(true);
        // alignment must name a Paint.Align constant such as LEFT, CENTER or RIGHT. Otherwise
        // valueOf throws IllegalArgumentException.
        Paint.Align align = Paint.Align.valueOf(alignment);
        textPaint.setTextAlign(align);
        // The sign of size only selects alignment in drawTextAt. Its magnitude is the text size.
        textPaint.setTextSize(Math.abs(size));
        float[] localCoords = new float[2];
        projection.convertToLocal(latitude, longitude, localCoords);
        float inverseScale = 1.0f / getScale();
        // Scaling by 1/scale around the anchor cancels the canvas zoom, so text keeps its size on
        // screen. The steps below undo rotation, then scale, in reverse order.
        scaleAt(inverseScale, localCoords[0], localCoords[1]);
        rotateAt(rotation, localCoords[0], localCoords[1]);
        // The outline is drawn before the fill so the fill lies on top. A strokeColor of 0 skips
        // the outline.
        if (strokeColor != 0) {
            textPaint.setColor(strokeColor);
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(strokeWidth);
            canvas.drawText(text, localCoords[0], localCoords[1] + textPaint.getTextSize() / 3, textPaint);
        }
        textPaint.setStrokeWidth(0);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(color);
        canvas.drawText(text, localCoords[0], localCoords[1] + textPaint.getTextSize() / 3, textPaint);
        rotateAt(-rotation, localCoords[0], localCoords[1]);
        scaleAt(1.0f / inverseScale, localCoords[0], localCoords[1]);
    }

    /**
     * Draws the specified string at a given rotation, color and alignment at
     * the specified coordinate Automatically figures out the alignment. Use for
     * markers
     */
    public void drawTextAt(String text, GeoPoint point, float fontSizeMeters,
                           float absoluteRotation, int textColor, int outlineColor, float outlineMeters) {

        // the text should be right aligned when the font size is negative
        String alignment = fontSizeMeters > 0 ? "CENTER" : "RIGHT";
        drawText(text, point.getLongitude(), point.getLatitude(), fontSizeMeters,
                absoluteRotation, textColor, outlineColor, outlineMeters, alignment);

    }

    public void drawTextAligned(String text, GeoPoint point, float fontSizeMeters,
				float absoluteRotation, int textColor, int outlineColor, float outlineMeters,
                String alignment) {
        drawText(text, point.getLongitude(), point.getLatitude(), fontSizeMeters,
                absoluteRotation, textColor, outlineColor, outlineMeters, alignment);
    }

    /**
     * Draws a text marker for the given track if the track matches  the bounds
     */
    public void drawMarker(Track track, int textColor, int fontSizeMeters,
                           int strokeColor, float zValue) {
        // Tracks that fail the filter are skipped. Each check recomputes the center and px/m
        // through unproject.
        if (!track.matchesFilter(
                mapView.getmDisplayHeight(),
                getScale(),
                getCenter(),
                getPixelsPerMeter())) {
            return;
        }
        // For example, bearing 30 with zoom level 0 gives 120. The label is turned 180 degrees
        // whenever its on-screen angle falls outside -90..90, so it never reads upside down.
        float relativeRotation = track.getBearing() - getZoomLevel() + 90;
        float scaledRotation = (float) GeoMath.wrapSymmetric(360, getRotationDegrees() + relativeRotation);
        float rotation = (scaledRotation < -90 || scaledRotation > 90) ? (float) GeoMath.wrapSymmetric(360, relativeRotation + 180) : relativeRotation;
        drawTextAt(track.getLabel(), track.getCentroid(), fontSizeMeters,
                rotation, textColor, strokeColor, zValue);
    }

    /**
     * Draws multiple markers
     */
    public void drawMarkers(List<Track> tracks, int textColor,
                            int fontSizeMeters, int strokeColor, float zValue) {
        // Markers are drawn in list order, so later labels cover earlier ones.
        for (Track track : tracks) {
            drawMarker(track, textColor, fontSizeMeters, strokeColor, zValue);
        }
    }

	public float getRotation() {
		return this.rotation;
	}
}
