/*
 * Turns horizontal flings into swipeLeft or swipeRight calls, both empty here so that subclasses
 * can override them. It also keeps the most recent down event for subclasses to read.
 */
package net.elnolor.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

class SwipeListener extends GestureDetector.SimpleOnGestureListener {
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    protected MotionEvent lastOnDownEvent = null;

    @Override
    public boolean onDown(MotionEvent e) {
        // save last down event
        lastOnDownEvent = e;
        return super.onDown(e);
    }

    public void swipeLeft() {};

    public void swipeRight() {};

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling drifting more than 250 px vertically is consumed with no swipe callback.
        if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
            return true;
        // right to left swipe
        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            // A right-to-left fling calls swipeRight: x going from 400 to 250 moves 150 px, more
            // than 120, and at velocityX -300 its magnitude is above 200.
            swipeRight();

        } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            swipeLeft();
        } else {
            // Too short or too slow horizontally, so the fling is reported as not handled.
            return false;
        }
        return true;
    }
}
