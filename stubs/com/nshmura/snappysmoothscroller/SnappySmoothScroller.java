/*
 * Stand-in for the SnappySmoothScroller library (com.nshmura.snappysmoothscroller), which no
 * registry serves: written from its caller in this app (GridFragment, which builds one inside
 * GridLayoutManager.smoothScrollToPosition and hands it to startSmoothScroll).
 *
 * A RecyclerView LinearSmoothScroller that scrolls to the target position and leaves that item
 * at the edge the SnapType names (START: the start edge, vertically and horizontally). The scroll
 * direction comes from the ScrollVectorDetector when one is set.
 */
package com.nshmura.snappysmoothscroller;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearSmoothScroller;

public class SnappySmoothScroller extends LinearSmoothScroller {

    /** Tells which way to scroll to reach a position. */
    public interface ScrollVectorDetector {
        PointF getScrollVector(int targetPosition);
    }

    private final SnapType snapType;
    private final ScrollVectorDetector scrollVectorDetector;

    private SnappySmoothScroller(Context context, SnapType snapType, ScrollVectorDetector detector) {
        super(context);
        this.snapType = snapType;
        this.scrollVectorDetector = detector;
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        if (scrollVectorDetector != null) {
            return scrollVectorDetector.getScrollVector(targetPosition);
        }
        return super.computeScrollVectorForPosition(targetPosition);
    }

    @Override
    protected int getHorizontalSnapPreference() {
        return snapPreference();
    }

    @Override
    protected int getVerticalSnapPreference() {
        return snapPreference();
    }

    private int snapPreference() {
        switch (snapType) {
            case START:
            default:
                return SNAP_TO_START;
        }
    }

    public static class Builder {
        private int position = -1;
        private SnapType snapType = SnapType.START;
        private ScrollVectorDetector scrollVectorDetector;

        public Builder setPosition(int position) {
            this.position = position;
            return this;
        }

        public Builder setSnapType(SnapType snapType) {
            this.snapType = snapType != null ? snapType : SnapType.START;
            return this;
        }

        public Builder setScrollVectorDetector(ScrollVectorDetector scrollVectorDetector) {
            this.scrollVectorDetector = scrollVectorDetector;
            return this;
        }

        public SnappySmoothScroller build(Context context) {
            SnappySmoothScroller scroller = new SnappySmoothScroller(context, snapType, scrollVectorDetector);
            scroller.setTargetPosition(position);
            return scroller;
        }
    }
}
