package com.telmeno.helpers;

/**
 * Told when the device starts moving and when it has stopped moving.
 */
public interface MotionCallback {
    void onMotionStart();

    void onMotionEnd();
}
