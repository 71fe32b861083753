/*
 * Stand-in for the SnappySmoothScroller library (com.nshmura.snappysmoothscroller), which no
 * registry serves: written from its caller in this app (GridFragment). Gives the smooth scroller
 * the direction towards a target position, as the LinearLayoutManager (or a GridLayoutManager,
 * which extends it) computes it.
 */
package com.nshmura.snappysmoothscroller;

import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;

public class LinearLayoutScrollVectorDetector implements SnappySmoothScroller.ScrollVectorDetector {

    private final LinearLayoutManager layoutManager;

    public LinearLayoutScrollVectorDetector(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public PointF getScrollVector(int targetPosition) {
        return layoutManager.computeScrollVectorForPosition(targetPosition);
    }
}
