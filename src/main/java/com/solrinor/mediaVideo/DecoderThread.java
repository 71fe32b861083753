/*
 * Runs a high-priority loop that waits on the FrameQueue lock until the queue reports ready for
 * the activity, takes one encoded frame, hands it to the activity's MP4 writer while recording,
 * decodes it through VideoLib and pushes the result to the FrameSource singleton. The OpenGL 2.0
 * flag chooses between output as three YUV planes and output as one packed buffer of two bytes per
 * pixel. shutdown() clears the running flag and wakes any thread waiting on either singleton's
 * lock. When the loop ends, its finally block calls release(), which empties both queues and
 * uninitializes the decoder. Each frame's decode time goes into a sliding window of 100 samples.
 */
package com.solrinor.mediaVideo;

import android.os.SystemClock;

import com.solrinor.camera.MediaActivity;
import com.solrinor.log.LogUtil;
import com.solrinor.util.HeadParses;
import com.solrinor.util.UtilParam;

import java.util.ArrayList;

/**
 * 解码线程 (从缓冲区帧队列FrameQueue中取出视频数据,然后丢给VideoLib解码,再交给渲染器)
 */
public class DecoderThread extends Thread {

	private String logTag = DecoderThread.class.getSimpleName();

	/** 解码标志位 */
	private volatile boolean running = true;

	MediaActivity activity;

	FrameQueue frameQueue = null;
	FrameSource frameSource = null;
	HeadParses headParser = null;
	/**
	 * In the non-OpenGL path this is replaced by a new width*height*2 array for every frame, so
	 * each pushed frame gets its own buffer.
	 */
	private byte[] rgbBuffer;

	VideoLib decoder;

	private final int height;
	private final int width;

	/**
	 * The three planes are allocated once, and the same arrays are attached to every frame decoded
	 * in the OpenGL path; U and V are each a quarter the size of Y, so 640x480 gives 307200 bytes
	 * for Y and 76800 for each of U and V.
	 */
	private byte[] yuvY;
	private byte[] yuvU;
	private byte[] yuvV;

	public DecoderThread(MediaActivity mediaActivity, VideoLib videolib, final int width, final int height) {
		activity = mediaActivity;
		this.height = height;
		this.width = width;
		frameSource = FrameSource.getInstance();
		frameQueue = FrameQueue.getInstance();
		this.setPriority(MAX_PRIORITY);
		this.decoder = videolib;
		yuvY = new byte[width * height];
		yuvU = new byte[(int) (width * height * 0.25f)];
		yuvV = new byte[(int) (width * height * 0.25f)];
	}

	/**
	 * 线程开始方法 1.循环遍历视频缓存区FrameQueue的帧集合 2.拿到一帧进行解码 3.解码后放入渲染器,进行渲染
	 */
	@Override
	public void run() {
		LogUtil.info(logTag, "\u89e3\u7801\u7ebf\u7a0b\u5df2\u542f\u52a8\uff01");
		FrameTimer timer = new FrameTimer();
		try {
			while (running) {
				VideoFrame frame = null;
				// Waiting and polling share the queue lock that shutdown() notifies, and running is
				// tested under it before each wait, so a wake-up from shutdown is never missed.
				synchronized (frameQueue.getLock()) {
					// 如果缓冲区的数据不足或是没有数据时等待缓冲区数据
					while (running && !frameQueue.isReady(activity)) {
						frameQueue.getLock().wait();
					}
					// Reached when shutdown() woke the wait; returning from here still runs the
					// finally block and so release().
					if (!running) {
						return;
					}
					frame = frameQueue.pollFrame(true);
					// 没有帧则立即处理下一帧
					if (frame == null) {
						continue;
					}
				}
				// 对帧进行解码
				byte[] h264 = frame.getData();
				// 如果正在录制视频
				if (activity.isRecordingVideo) {
					// 写数据到MP4文件中
					activity.writeMp4Data(frame);
				}
				// 解码开始时间
				long timDecoderStart = SystemClock.elapsedRealtime();
				if (UtilParam.isSupportOpengl20) {
					int ret = decoder.DecoderNalYUV(h264, h264.length, yuvY, yuvU, yuvV);
					// A result of zero or less drops the frame without pushing it.
					if(ret > 0) {
						if (yuvY != null) {
							frame.setYData(yuvY);
							frame.setUData(yuvU);
							frame.setVData(yuvV);
							frameSource.pushFrame(frame, activity);
						} else {
							throw new RuntimeException("\u5e95\u5c42\u89e3\u7801\u62a5\u9519\u4e86\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
						}
					}
				} else {
					// Two bytes per pixel, so 640x480 gives 614400 bytes.
					rgbBuffer = new byte[width * height * 2];
					int ret = decoder.DecoderNal(h264, h264.length, rgbBuffer);
					if (ret > 0) {
						frame.setRgbData(rgbBuffer);
						// 通过frameSource的pushFrame方法把解码成功的图片发送到渲染器进行渲染操作
						frameSource.pushFrame(frame, activity);
					}
				}
				// 解码结束时间
				long timDecoderEnd = SystemClock.elapsedRealtime();
				// elapsedRealtime counts milliseconds, so the sample is the decode time in ms.
				int duration = (int) (timDecoderEnd - timDecoderStart);
				timer.addDuration(duration);
			}
		} catch (Exception e) {
			// Any exception ends the loop, and release() still runs in the finally block.
			e.printStackTrace();
		} finally {
			release();
		}
	}

	/**
	 * 终止线程
	 */
	public void shutdown() {
			running = false;
			synchronized (frameQueue.getLock()) {
				frameQueue.getLock().notifyAll();
			}
			// Also wakes any thread that is waiting on the FrameSource lock.
			synchronized (frameSource.getLock()) {
				frameSource.getLock().notifyAll();
			}
			// The decoder thread's finally clears the queues and uninitializes the decoder when it
			// exits, after any decode it is in the middle of.
			LogUtil.debug(logTag, "DecoderThread\u5df2\u5173\u95ed=======================================================");
	}

	private void release() {
		running = false;
		frameQueue.clear();
		frameSource.clear();
		decoder.UninitDecoder();
		LogUtil.debug(logTag, "DecoderThread\u7684uninit\u65b9\u6cd5\u6267\u884c=======================================================");
	}

	protected String bytesToHex(byte[] p) {
		String args = "";
		for (int i = 0; i < p.length; i++) {
			// Each byte is masked to 0..255 and written in lower-case hex without padding,
			// preceded by a comma, so {0x0A, 0xFF} gives ",a,ff".
			args += "," + Integer.toHexString(p[i] & 0xff);
		}
		return args;
	}

	/**
	 * Keeps the latest durations and their running sum, so averageDuration() returns the mean of
	 * at most the last 100 samples.
	 */
	private static class FrameTimer {

		public static final int MAX_SAMPLES = 100;
		private int frameCount = 0;
		private int totalDuration = 0;
		ArrayList<Integer> durations = new ArrayList<Integer>();

		public void addDuration(int duration) {
			durations.add(duration);
			totalDuration += duration;

			// When the 101st sample arrives, the oldest is subtracted and removed; frameCount then
			// stays at 100 and totalDuration covers only the latest 100 samples.
			if (durations.size() > MAX_SAMPLES) {
				totalDuration -= durations.remove(0);
			} else {
				frameCount++;
			}
		}

		public int averageDuration() {
			// Uses integer division, so 1050 ms over 100 samples gives 10; it returns 0 before any
			// sample.
			return (frameCount == 0) ? 0 : totalDuration / frameCount;
		}
	}
}
