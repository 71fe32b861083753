/*
 * Stand-in for the BubbleActions library (me.samthompson.bubbleactions), which no registry
 * serves: written from its callers in this app (RecyclerAdapter, RoomDetailDeviceAdapter).
 * Run when the user taps the action it was added with (BubbleActions.addAction).
 */
package me.samthompson.bubbleactions;

public interface Callback {
    void doAction();
}
