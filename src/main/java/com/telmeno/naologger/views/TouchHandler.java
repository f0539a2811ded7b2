package com.telmeno.naologger.views;

import android.view.MotionEvent;

/**
 * Turns touch events into pan, pinch and rotate moves of a target object. At the start of a touch,
 * and whenever a finger is added or lifted, the callback seeds a TouchState with the target's
 * scale and rotation; each move then reports the offset of the (two-finger) center from that
 * start, the start scale times the change of finger distance, and the start rotation plus the
 * turn of the line between the fingers.
 */
public class TouchHandler<T> {

    public interface TouchCallback<T> {
        /** The object the touch acts on, or null to ignore the touch. */
        T getTarget(TouchPointer pointer);

        /** Seeds the state with the target's current values. */
        void beginTouch(T target, TouchState state);

        boolean onTouchMove(T target, TouchState state, TouchPointer pointer);

        void onTouchEnd(T target, TouchPointer pointer);
    }

    public static class TouchPointer {
        private final boolean primary;
        private final boolean multiTouch;

        TouchPointer(MotionEvent event) {
            primary = event.getPointerId(event.getActionIndex()) == 0;
            multiTouch = event.getPointerCount() > 1;
        }

        /** True when the event's pointer is the first finger of the gesture. */
        public boolean isPrimary() {
            return primary;
        }

        public boolean isMultiTouch() {
            return multiTouch;
        }
    }

    public static class TouchState {
        private float deltaX, deltaY, scale, rotation;
        private boolean updateScale, updateRotation;

        /**
         * scaleX and scaleY are not tracked (updateScaleXY is not supported).
         */
        public void set(float deltaX, float deltaY, boolean updateScale, float scale, boolean updateScaleXY,
                        float scaleX, float scaleY, boolean updateRotation, float rotation) {
            this.deltaX = deltaX;
            this.deltaY = deltaY;
            this.updateScale = updateScale;
            this.scale = scale;
            this.updateRotation = updateRotation;
            this.rotation = rotation;
        }

        public float getDeltaX() {
            return deltaX;
        }

        public float getDeltaY() {
            return deltaY;
        }

        public float getScale() {
            return scale;
        }

        /** In radians. */
        public float getRotation() {
            return rotation;
        }
    }

    private final TouchCallback<T> callback;
    private T target;
    private final TouchState state = new TouchState();
    private float startX, startY, startDeltaX, startDeltaY, startSpan, startAngle, startScale, startRotation;

    public TouchHandler(TouchCallback<T> callback) {
        this.callback = callback;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            target = callback.getTarget(new TouchPointer(event));
            if (target != null) {
                begin(event, -1);
            }
        }
        if (target == null) {
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                begin(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                begin(event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                move(event);
                callback.onTouchMove(target, state, new TouchPointer(event));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                callback.onTouchEnd(target, new TouchPointer(event));
                target = null;
                break;
        }
        return true;
    }

    /** Anchors a new move on the fingers still down, leaving out the one at index skip. */
    private void begin(MotionEvent event, int skip) {
        callback.beginTouch(target, state);
        int first = skip == 0 ? 1 : 0;
        int second = skip == 0 || skip == 1 ? 2 : 1;
        boolean multi = event.getPointerCount() - (skip >= 0 ? 1 : 0) > 1;
        startX = multi ? (event.getX(first) + event.getX(second)) / 2 : event.getX(first);
        startY = multi ? (event.getY(first) + event.getY(second)) / 2 : event.getY(first);
        startSpan = multi ? span(event, first, second) : 0;
        startAngle = multi ? angle(event, first, second) : 0;
        startDeltaX = state.deltaX;
        startDeltaY = state.deltaY;
        startScale = state.scale;
        startRotation = state.rotation;
    }

    private void move(MotionEvent event) {
        boolean multi = event.getPointerCount() > 1;
        float x = multi ? (event.getX(0) + event.getX(1)) / 2 : event.getX(0);
        float y = multi ? (event.getY(0) + event.getY(1)) / 2 : event.getY(0);
        state.deltaX = startDeltaX + x - startX;
        state.deltaY = startDeltaY + y - startY;
        if (multi && startSpan > 0) {
            if (state.updateScale) {
                state.scale = startScale * span(event, 0, 1) / startSpan;
            }
            if (state.updateRotation) {
                state.rotation = startRotation + angle(event, 0, 1) - startAngle;
            }
        }
    }

    private static float span(MotionEvent event, int i, int j) {
        return (float) Math.hypot(event.getX(j) - event.getX(i), event.getY(j) - event.getY(i));
    }

    private static float angle(MotionEvent event, int i, int j) {
        return (float) Math.atan2(event.getY(j) - event.getY(i), event.getX(j) - event.getX(i));
    }
}
