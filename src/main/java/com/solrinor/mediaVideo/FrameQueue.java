package com.solrinor.mediaVideo;

import com.solrinor.camera.MediaActivity;

import java.util.LinkedList;

/**
 * Buffer of encoded frames between the camera stream and DecoderThread. The camera side adds with
 * putFrame, which wakes the decoder waiting on getLock(). Holds at most MAX_FRAMES; when full the
 * oldest frame is dropped.
 */
public class FrameQueue {

	public static final int MAX_FRAMES = 30;

	private static final FrameQueue instance = new FrameQueue();

	private final Object lock = new Object();
	private final LinkedList<VideoFrame> frames = new LinkedList<VideoFrame>();

	public static FrameQueue getInstance() {
		return instance;
	}

	public Object getLock() {
		return lock;
	}

	public void putFrame(VideoFrame frame) {
		synchronized (lock) {
			if (frames.size() >= MAX_FRAMES) {
				frames.removeFirst();
			}
			frames.addLast(frame);
			lock.notifyAll();
		}
	}

	/**
	 * True when a frame is waiting to be decoded for this screen.
	 */
	public boolean isReady(MediaActivity activity) {
		synchronized (lock) {
			return activity != null && !frames.isEmpty();
		}
	}

	/**
	 * The oldest frame, or null when empty. remove false only looks at it.
	 */
	public VideoFrame pollFrame(boolean remove) {
		synchronized (lock) {
			if (frames.isEmpty()) {
				return null;
			}
			return remove ? frames.removeFirst() : frames.getFirst();
		}
	}

	public void clear() {
		synchronized (lock) {
			frames.clear();
		}
	}
}
