/*
 * Stand-in for the SnappySmoothScroller library (com.nshmura.snappysmoothscroller), which no
 * registry serves: written from its caller in this app (GridFragment). Where a smooth scroll
 * brings its target item; the app only uses START (the item ends at the list's start edge).
 */
package com.nshmura.snappysmoothscroller;

public enum SnapType {
    START
}
