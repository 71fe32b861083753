// Stand-in for the camera SDK (com.solrinor), which no registry serves. Written from the app's callers.
package com.solrinor.camera;

import com.solrinor.camera.control.CameraCloud;
import com.solrinor.mediaVideo.FrameQueue;
import com.solrinor.mediaVideo.VideoFrame;
import com.solrinor.mediaVideo.VideoLib;

/**
 * The live stream of one stand-in camera: while the camera is online (and on the logged-in
 * account) it puts one test-pattern frame (format in VideoLib) into FrameQueue every
 * FRAME_INTERVAL ms. The square of the pattern has a colour of its own for each camera.
 */
public class CameraStream extends Thread {

    public static final long FRAME_INTERVAL = 100;

    private final String sid;
    private final int width;
    private final int height;
    private final int colour;
    private volatile boolean running = true;

    public CameraStream(String sid, int width, int height) {
        super("CameraStream-" + sid);
        this.sid = sid;
        this.width = width;
        this.height = height;
        this.colour = (sid == null ? 0 : sid.hashCode()) & 0x7f7f7f | 0x404040;
    }

    @Override
    public void run() {
        int number = 0;
        while (running) {
            if (CameraCloud.isStreaming(sid)) {
                FrameQueue.getInstance().putFrame(new VideoFrame(encode(number++)));
            }
            try {
                sleep(FRAME_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Stops the stream and waits briefly for the thread to end. */
    public void shutdown() {
        running = false;
        interrupt();
        try {
            join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private byte[] encode(int number) {
        byte[] data = new byte[VideoLib.HEADER_SIZE];
        data[0] = 'T';
        data[1] = 'P';
        data[2] = 'A';
        data[3] = 'T';
        data[4] = (byte) (width >> 8);
        data[5] = (byte) width;
        data[6] = (byte) (height >> 8);
        data[7] = (byte) height;
        writeInt(data, 8, number);
        writeInt(data, 12, colour);
        return data;
    }

    private static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }
}
