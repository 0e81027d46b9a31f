/*
 * Holds a box's fixed start point and its latest drag point; both begin as the same point.
 */
package com.bririria.chrono;

import android.graphics.PointF;

public class Box {

    private PointF mOrigin;

    private PointF mCurrent;

    public Box(PointF origin) {
        mCurrent = origin;
        mOrigin = origin;
    }

    public void setCurrent(PointF current){ mCurrent = current; }

    public PointF getOrigin() { return mOrigin; }

    public PointF getCurrent() { return mCurrent; }
}
