package com.solrinor.mediaVideo;

import com.solrinor.camera.MediaActivity;

/**
 * Hands decoded frames from DecoderThread to the renderer of MediaActivity. Only the newest
 * decoded frame is kept: the renderer takes it on the main thread, and a frame that was not drawn
 * in time is replaced by the next one.
 */
public class FrameSource {

	private static final FrameSource instance = new FrameSource();

	private final Object lock = new Object();
	private VideoFrame pending;

	public static FrameSource getInstance() {
		return instance;
	}

	public Object getLock() {
		return lock;
	}

	public void pushFrame(VideoFrame frame, MediaActivity activity) {
		// DecoderThread reuses its Y/U/V buffers for every frame, so the kept frame gets its own
		// copy.
		if (frame.getYData() != null) {
			frame.setYData(frame.getYData().clone());
			frame.setUData(frame.getUData().clone());
			frame.setVData(frame.getVData().clone());
		}
		synchronized (lock) {
			pending = frame;
			lock.notifyAll();
		}
		activity.requestRender();
	}

	/**
	 * The newest decoded frame not yet drawn, or null.
	 */
	public VideoFrame takeFrame() {
		synchronized (lock) {
			VideoFrame frame = pending;
			pending = null;
			return frame;
		}
	}

	public void clear() {
		synchronized (lock) {
			pending = null;
		}
	}
}
