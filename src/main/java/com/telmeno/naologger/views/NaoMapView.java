/*
 * Shows a map through a MapRenderer base layer with overlays from a LayerManager, and turns
 * touches into pan, rotate, zoom and tap events. A TouchHandler calls back into beginTouch,
 * onTouchMove and onTouchEnd, while a GestureDetector marks taps and double taps in gestureState;
 * onTouchEvent reads that state on release to decide whether to report a tap. Touch movement,
 * animations and location fixes all change the same base layer's center, scale and rotation and
 * then redraw. Registered PositionListeners are told of fixes, pans and taps. A NaoMapController
 * must be set before drawing or animating, since onDraw, animateMapTo and cancelPendingAnimation
 * call it.
 */
package com.telmeno.naologger.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.telmeno.beacon.FloorNode;
import com.telmeno.beacon.GeoPoint;
import com.telmeno.beacon.PositionFix;
import com.telmeno.d.presenter.NaoMapController;
import com.telmeno.storage.GeoMath;
import com.telmeno.naologger.views.TouchHandler.TouchPointer;
import com.telmeno.naologger.views.TouchHandler.TouchState;
import com.telmeno.naologger.views.layers.LayerManager;
import com.telmeno.naologger.views.layers.MapOverlay;
import com.telmeno.naologger.views.layers.MapRenderer;

import java.util.ArrayList;

public class NaoMapView extends View implements
        TouchHandler.TouchCallback<MapRenderer>, Animation.AnimationListener {
    private Vibrator vibrator;
    private Context context;
    private NaoMapController mMapController;
    private TouchHandler<MapRenderer> touchHandler = new TouchHandler<MapRenderer>(
            this);
    private MapIconSet iconProvider;
    private MapRenderer currentBaseLayer;
    private LayerManager overlayFactory;
    private ArrayList<PositionListener> listeners;
    private int displayHeight;
    private int displayWidth;
    /**
     * Center and scale captured by beginTouch; panBy and pinchZoom work from these, not from the
     * layer's current values.
     */
    private float mapScale, mapX, mapY;
    private static int GESTURE_PAN = 1, GESTURE_CLICK = 2,
            GESTURE_MULTI = 3, GESTURE_DOUBLETAP = 4, GESTURE_NONE = 0;
    /**
     * Holds one of the GESTURE values for the current gesture; ACTION_UP resets it to
     * GESTURE_NONE.
     */
    private int gestureState = GESTURE_NONE;

    public NaoMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * In landscape the width is the larger screen dimension and in portrait the smaller, whatever
     * order DisplayMetrics reports them in. Example: 2340 by 1080 in portrait gives width 1080 and
     * height 2340.
     */
    private void updateDisplayMetrics() {
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        displayWidth = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? // (landscape)
                Math.max(dm.widthPixels, dm.heightPixels)
                : Math.min(dm.widthPixels, dm.heightPixels);
        displayHeight = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? // (landscape)
                Math.min(dm.widthPixels, dm.heightPixels)
                : Math.max(dm.widthPixels, dm.heightPixels);
    }

    private void init(Context context) {
        this.context = context;
        Resources res = context.getResources();

        currentBaseLayer = new MapRenderer(this);

        listeners = new ArrayList<PositionListener>();

        iconProvider = new MapIconSet(res);
        updateDisplayMetrics();
        // The LayerManager is built on the base layer created above, so that layer must exist
        // first.
        overlayFactory = new LayerManager(currentBaseLayer, this);
        // Only double tap and single tap up are handled, and both just set gestureState for
        // onTouchEvent and onTouchMove to read.
        gestureDetector = new GestureDetector(this.context,
                new GestureDetector.SimpleOnGestureListener() {

                    public boolean onDoubleTap(MotionEvent event) {
                        gestureState = GESTURE_DOUBLETAP;
                        return true;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        gestureState = GESTURE_CLICK;
                        return true;
                    }
                });
        vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void cancelAnimation() {
        clearAnimation();
    }

    public void vibrate(long[] pattern) {
        if (vibrator.hasVibrator()) {
            // Repeat index -1 plays the pattern once.
            vibrator.vibrate(pattern, -1);
        }
    }



    /**
     * Animates only the base layer's scale, from its current value to value over 300 ms; the
     * center and the controller's camera lock are left alone.
     */
    public void animateZoom(float value) {
        Animation appearAnimation = new ZoomAnimation(
                currentBaseLayer.getScale(), value);
        appearAnimation.setDuration(300);
        this.startAnimation(appearAnimation);
    }

    public void resetZoom() {
        zoomTo(1.0f);
    }

    /**
     * Turns a width in meters into a pixel scale across the display width, then animates there.
     * Example: 1 with displayWidth 1080 and projectionWidth 54 gives 20.
     */
    public void zoomTo(float zoomLevelMeters) {
        float projectionWidth = currentBaseLayer.getProjectionWidth();
        float zoomPixels = zoomLevelMeters * displayWidth / projectionWidth;
        animateMapTo(new float[]{projectionWidth / 2,
                        currentBaseLayer.getTileLevel() / 2},
                zoomPixels);
    }

    public void zoomIn() {
        // Example: scale 2 becomes 2.4.
        double scale = currentBaseLayer.getScale() * 1.2;
        animateZoom((float) scale);
    }

    public void zoomOut() {
        // Example: scale 2 becomes 1.6.
        double scale = currentBaseLayer.getScale() * 0.8;
        animateZoom((float) scale);
    }


    public void addListener(PositionListener listener) {
        listeners.add(listener);
    }



    public MapRenderer getCurrentBaseLayer() {
        return currentBaseLayer;
    }

    public MapIconSet getIconProvider() {
        return iconProvider;
    }

    public NaoMapController getNaoMapController() {
        return mMapController;
    }

    public LayerManager getOverlayFactory() {
        return overlayFactory;
    }

    public GeoPoint getScreenCenterLLAPoint() {
        return currentBaseLayer.getCenter();
    }

    public int getmDisplayHeight() {
        return displayHeight;
    }

    public int getmDisplayWidth() {
        return displayWidth;
    }

    /**
     * Locks the camera in the controller, then animates scale and center together over 800 ms from
     * the layer's current values. onAnimationEnd, set as the listener of the set, releases the
     * lock.
     */
    public void animateMapTo(float[] target, float zoomPixels) {
        getNaoMapController().setCameraLocked(true);
        float mapCenterX = currentBaseLayer.getCenterX();
        float mapCenterY = currentBaseLayer.getCenterY();
        float[] centerMapEuclidian = new float[]{mapCenterX, mapCenterY};
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillEnabled(true);

        //frame animation
        Animation appearAnimation = new ZoomAnimation(
                currentBaseLayer.getScale(), zoomPixels);
        appearAnimation.setDuration(800);
        animationSet.addAnimation(appearAnimation);
        // The zoom is also started alone here, but the later startAnimation with the set replaces
        // it as the view's animation.
        startAnimation(appearAnimation);

        appearAnimation = new PanAnimation(centerMapEuclidian[0], target[0],
                centerMapEuclidian[1], target[1]);
        appearAnimation.setDuration(800);
        animationSet.addAnimation(appearAnimation);
        // When interruptAnimations is set, this clears the running animation and hides the
        // controller overlay before the set starts.
        cancelPendingAnimation();
        animationSet.setAnimationListener(this);
        startAnimation(animationSet);
    }

    public void processPendingRender() {
        // One-shot flag: the pending stop is carried out once and then cleared.
        if (NaoSettings.getInstance().stopAnimationPending) {
            cancelAnimation();
            NaoSettings.getInstance().stopAnimationPending = false;
        }
    }

    public boolean isInEditMode() {
        return true;
    }

    public void cancelPendingAnimation() {
        // Runs only when interruptAnimations is set; otherwise a running animation keeps going.
        if (NaoSettings.getInstance().interruptAnimations) {
            cancelAnimation();
            mMapController.hideOverlay();
        }
    }

    /**
     * Applies a floor fix: cancels animations, switches the base layer to the fix's active link,
     * recenters, then passes the fix and the new local center to enabled listeners and redraws. A
     * null fix is ignored.
     */
    public void updateLocation(FloorNode fix) {
        if (fix != null) {
            cancelAnimation();
            float[] offset = new float[2];
            // With no projection yet, the center starts at 0, 0 in the new link's coordinates,
            // since offset is still all zeros.
            if (currentBaseLayer.getProjection() == null) {
                currentBaseLayer.setProjection(fix.getActiveLink());
                currentBaseLayer.setCenter(offset[0], offset[1]);
            } else {
                // zoom/rotation compensation:
                GeoPoint mapCenter = currentBaseLayer.getCenter();
                double prevZoomLevel = GeoMath.toRadians(currentBaseLayer
                        .getZoomLevel());
                float prevScale = currentBaseLayer.getPixelsPerMeter();
                // The old geographic center is converted into the new link's local coordinates
                // before the projection is switched, so the same place stays centered.
                fix.getActiveLink().convertToLocal(mapCenter.getLatitude(),
                        mapCenter.getLongitude(), offset);
                currentBaseLayer.setProjection(fix.getActiveLink());
                // Rotation shifts by the change in getZoomLevel, in radians, between the old and
                // the new link.
                currentBaseLayer
                        .setRotation((float) (currentBaseLayer.getRotation() + (GeoMath
                                .toRadians(currentBaseLayer.getZoomLevel()) - prevZoomLevel)));
                // Scale is multiplied by old over new pixels per meter, so the map keeps its
                // on-screen size. Example: scale 2 with 10 before and 20 after gives 1.
                currentBaseLayer.setScale(currentBaseLayer.getScale()
                        * prevScale / currentBaseLayer.getPixelsPerMeter());
                currentBaseLayer.setCenter(offset[0], offset[1]);
            }

            for (PositionListener listener : listeners) {
                if (listener.isEnabled()) {
                    listener.onSensorFix(fix, offset);
                }
            }
            redraw();
        }
    }

    /**
     * super.applyTransformation is never called, so the view itself is not moved; each frame sets
     * the base layer's center instead.
     */
    public class PanAnimation extends TranslateAnimation {
        float fromX, toX, fromY, toY;

        public PanAnimation(float fromXDelta, float toXDelta, float fromYDelta,
                            float toYDelta) {
            super(fromXDelta, toXDelta, fromYDelta, toYDelta);

            fromX = fromXDelta;
            toX = toXDelta;
            fromY = fromYDelta;
            toY = toYDelta;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear between the two points. Example: from 0 to 100 at time 0.25 gives 25.
            float posX = fromX + (toX - fromX) * interpolatedTime;
            float posY = fromY + (toY - fromY) * interpolatedTime;

            currentBaseLayer.setCenter(posX, posY);
        }
    }

    /**
     * Like PanAnimation, drives the layer's scale rather than scaling the view. Example: from 1 to
     * 2 at time 0.5 gives 1.5.
     */
    public class ZoomAnimation extends ScaleAnimation {
        float fromScale, toScale;

        public ZoomAnimation(float fromX, float toX) {
            super(fromX, toX, 0, 0);
            fromScale = fromX;
            toScale = toX;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float scale = fromScale + (toScale - fromScale) * interpolatedTime;
            currentBaseLayer.setScale(scale);
        }
    }

    /**
     * Both angles and their difference pass through GeoMath.wrapRadians. Each frame sets the
     * layer's rotation to fromAngle plus that wrapped difference times the interpolated time.
     */
    public class RotateAnimator extends RotateAnimation {

        float fromAngle, toAngle;

        public RotateAnimator(float fromRadians, float toRadians) {
            super(fromRadians, toRadians, 0.0f, 0.0f);
            fromAngle = (float) GeoMath.wrapRadians(fromRadians);
            toAngle = (float) GeoMath.wrapRadians(toRadians);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            currentBaseLayer.setRotation((float) (fromAngle + (GeoMath.wrapRadians(toAngle - fromAngle) * interpolatedTime)));
        }
    }

    public void resetRotation() {
        RotateAnimation appearAnimation = new RotateAnimator(
                currentBaseLayer.getRotation(), 0);
        appearAnimation.setDuration(300);
        // Any pending animation is cancelled first when interruptAnimations is set; the rotation
        // then returns to 0 over 300 ms.
        cancelPendingAnimation();
        this.startAnimation(appearAnimation);
    }

    @Override
    public void onTouchEnd(MapRenderer target, TouchPointer pointer) {
        // When the primary pointer ends, the touched target becomes the base layer; getTarget only
        // ever hands out currentBaseLayer.
        if (pointer.isPrimary()) {
            currentBaseLayer = target;
        }
        redraw();
    }

    GestureDetector gestureDetector;

    /**
     * Takes the touch offset from the display center, divides it by the scale and rotates it by
     * the layer's rotation onto the map center. Example: rotation 0, scale 2, touch 100 px right
     * of center gives centerX plus 50.
     */
    protected PointF convertToMapPoint(MotionEvent event) {
        double theta = currentBaseLayer.getRotation();
        double cosTheta = Math.cos(theta);
        double sinTheta = Math.sin(theta);
        float relClickX = event.getX() - getmDisplayWidth() / 2, relClickY = event
                .getY() - getmDisplayHeight() / 2;
        float scale = currentBaseLayer.getScale();
        float mapClickMapX = currentBaseLayer.getCenterX()
                + (float) (relClickX / scale * cosTheta + relClickY / scale
                * sinTheta);
        float mapClickMapY = currentBaseLayer.getCenterY()
                + (float) (relClickY / scale * cosTheta - relClickX / scale
                * sinTheta);
        return new PointF(mapClickMapX, mapClickMapY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The tap check runs before the gesture detector sees this release. A tap is reported when
        // the gesture set no pan, multi-touch or double-tap state.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if(gestureState == GESTURE_CLICK || gestureState==GESTURE_NONE ){
                PointF p = convertToMapPoint(event);
                notifyListenersClick(new float[]{p.x, p.y});

            }
            gestureState = GESTURE_NONE;
        }

        gestureDetector.onTouchEvent(event);
        return touchHandler.onTouchEvent(event);

    }

    /**
     * Sets the map scale from the scale at touch start, reduced by factor / 200
     * and kept at 0.1 or above.
     */
    public void pinchZoom(float factor) {
        // Example: start scale 2 and factor 20 give 2 × 0.9 = 1.8; factor 200 gives 0, which is
        // raised to 0.1.
        double mapScale = this.mapScale * (1 - (factor) / 200.0f);
        if (mapScale < 0.1) {
            mapScale = 0.1;
        }
        setMapScale((float) mapScale);
    }

    public void dispatchTap(PositionFix pos) {
        // Sends the position to enabled listeners through onLocationUpdate.
        for (PositionListener listener : listeners) {
            if (listener.isEnabled()) {
                listener.onLocationUpdate(pos);
            }
        }
    }

    /**
     * Rotates the screen delta into map axes, divides it by the scale and subtracts it from the
     * center saved in beginTouch. The result goes to enabled listeners through onRotation and then
     * becomes the new center. Example: rotation 0, scale 2, delta (40, 0) from center (100, 50)
     * gives (80, 50).
     */
    public void panBy(float x, float y) {
        float scale = currentBaseLayer.getScale();
        float rotation = currentBaseLayer.getRotation();
        float offsetX = (float) (x * Math.cos(rotation) + y
                * Math.sin(rotation));
        float offsetY = (float) (-x * Math.sin(rotation) + y
                * Math.cos(rotation));
        float[] result = new float[]{
                this.mapX - offsetX / scale, this.mapY - offsetY / scale};
        for (PositionListener listener : listeners) {
            if (listener.isEnabled()) {
                listener.onRotation(result);
            }
        }
        currentBaseLayer.setCenter(result[0], result[1]);
        cancelPendingAnimation();
        processPendingRender();
    }

    public void setMapRotation(float rads) {
        currentBaseLayer.setRotation(rads);
        // The setters that change the layer here then check the one-shot stop flag.
        processPendingRender();
    }

    public void setNaoMapController(NaoMapController mapController) {
        this.mMapController = mapController;
    }

    public void setMapScale(float scale) {
        currentBaseLayer.setScale(scale);
        processPendingRender();
    }

    public void notifyListenersClick(float[] lxy) {
        // Tap positions in map coordinates reach enabled listeners through onMagneticField.
        for (PositionListener listener : listeners) {
            if (listener.isEnabled()) {
                listener.onMagneticField(lxy);
            }
        }
    }

    public void redraw() {
        invalidate();
    }

    /**
     * The map's path layer (MainController.setMapLayerVisible's): visible draws only the current
     * session's path, otherwise every session of the site is drawn. The plan always shows.
     */
    public void setVisible(boolean visible) {
        overlayFactory.getMarkerLayer().setVisible(visible);
    }

    @Override
    public boolean onTouchMove(MapRenderer target, TouchState s,
                               TouchPointer p) {
        // Two pointers set rotation and scale straight from the touch state and mark the gesture
        // as multi, which stops the release from counting as a tap.
        if (p.isMultiTouch()) {
            setMapRotation(s.getRotation());
            setMapScale(s.getScale());
            gestureState = GESTURE_MULTI;
        } else {
            // After a double tap, dragging with one finger zooms by the vertical delta.
            if(gestureState == GESTURE_DOUBLETAP){
                pinchZoom(s.getDeltaY());
            } else {
                float x = s.getDeltaX(), y = s.getDeltaY();
                double len = Math.sqrt(x * x + y * y);
                // Panning starts only when the delta's length exceeds 20 px; 12 and 16 give
                // exactly 20, which is not enough. Once set, GESTURE_PAN lasts until release, so
                // smaller moves keep panning.
                if (len > 20) {
                    gestureState = GESTURE_PAN;
                }
                if (gestureState == GESTURE_PAN) {
                    panBy(s.getDeltaX(), s.getDeltaY());
                }
            }
        }
        redraw();
        return true;
    }

    @Override
    public MapRenderer getTarget(TouchPointer p) {
        return currentBaseLayer;
    }

    @Override
    public void beginTouch(MapRenderer target, TouchState state) {
        // Seeds the touch state with the layer's scale and rotation so multi-touch values start
        // from the current map. It also records center and scale as the base for panBy and
        // pinchZoom.
        state.set(0, 0, true, target.getScale(), false, target.getScale(),
                target.getScale(), true, target.getRotation());
        mapX = target.getCenterX();
        mapY = target.getCenterY();
        mapScale = target.getScale();
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Releases the lock taken in animateMapTo; this listener is set only on that method's
        // animation set.
        getNaoMapController().setCameraLocked(false);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until the controller reports the map as loaded. Display metrics are
        // refreshed each frame, so orientation changes reach convertToMapPoint.
        if (mMapController.isLoaded()) {
            updateDisplayMetrics();
            canvas.drawColor(Color.WHITE);
            if (currentBaseLayer != null) {
                // save and restore undo, at the end of this frame, any canvas matrix or clip
                // changes made by beginDraw and the overlays.
                canvas.save();
                currentBaseLayer.beginDraw(canvas);
                // Overlays draw after the base layer, in the order LayerManager returns them.
                for (MapOverlay overlay : overlayFactory.getOverlays()) {
                    overlay.draw();
                }

                canvas.restore();
            }
        }
    }
}
