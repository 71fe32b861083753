// Stand-in for the camera SDK (com.solrinor), which no registry serves. Written from the app's callers.
package com.solrinor.mediaVideo;

/**
 * The SDK's video decoder (natively an H.264 decoder). The stand-in decodes the stand-in cameras'
 * test-pattern frames instead:
 * <pre>
 * bytes 0-3   'T' 'P' 'A' 'T'
 * bytes 4-5   width  (unsigned, big-endian)
 * bytes 6-7   height (unsigned, big-endian)
 * bytes 8-11  frame number (big-endian)
 * bytes 12-15 camera colour 0xRRGGBB (big-endian)
 * </pre>
 * The picture is drawn from these values: eight colour bars that move left by two pixels per
 * frame, and a square in the camera's colour that moves back and forth. The decode methods return
 * the number of bytes written (&gt; 0), or 0 when the frame is not valid, does not fit the
 * buffers or the decoder was released.
 */
public class VideoLib {

    public static final int HEADER_SIZE = 16;

    private static final int[] BARS = {
            0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF, 0x000000
    };

    private volatile boolean released;

    /** Decodes into an RGB565 picture (two bytes per pixel, little-endian). */
    public int DecoderNal(byte[] nal, int len, byte[] rgb) {
        int[] head = parse(nal, len);
        if (head == null)
            return 0;
        int w = head[0], h = head[1];
        if (rgb == null || rgb.length < w * h * 2)
            return 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = pixel(x, y, head);
                int v = ((c >> 19 & 0x1f) << 11) | ((c >> 10 & 0x3f) << 5) | (c >> 3 & 0x1f);
                int i = (y * w + x) * 2;
                rgb[i] = (byte) v;
                rgb[i + 1] = (byte) (v >> 8);
            }
        }
        return w * h * 2;
    }

    /** Decodes into YUV 4:2:0 planes (Y w*h, U and V w*h/4 each, BT.601). */
    public int DecoderNalYUV(byte[] nal, int len, byte[] yData, byte[] uData, byte[] vData) {
        int[] head = parse(nal, len);
        if (head == null)
            return 0;
        int w = head[0], h = head[1];
        if (yData == null || uData == null || vData == null || yData.length < w * h
                || uData.length < (w / 2) * (h / 2) || vData.length < (w / 2) * (h / 2))
            return 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = pixel(x, y, head);
                int r = c >> 16 & 0xff, g = c >> 8 & 0xff, b = c & 0xff;
                yData[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0 && x / 2 < w / 2 && y / 2 < h / 2) {
                    int i = (y / 2) * (w / 2) + x / 2;
                    uData[i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    vData[i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return w * h;
    }

    public int UninitDecoder() {
        released = true;
        return 0;
    }

    /** {width, height, frame number, colour}, or null. */
    private int[] parse(byte[] nal, int len) {
        if (released || nal == null || len < HEADER_SIZE || nal.length < HEADER_SIZE
                || nal[0] != 'T' || nal[1] != 'P' || nal[2] != 'A' || nal[3] != 'T')
            return null;
        int w = (nal[4] & 0xff) << 8 | (nal[5] & 0xff);
        int h = (nal[6] & 0xff) << 8 | (nal[7] & 0xff);
        if (w <= 0 || h <= 0)
            return null;
        return new int[] {w, h, readInt(nal, 8), readInt(nal, 12) & 0xffffff};
    }

    private static int readInt(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    private static int pixel(int x, int y, int[] head) {
        int w = head[0], h = head[1], n = head[2];
        int size = Math.max(1, h / 3);
        int travel = Math.max(1, w - size);
        int step = (n * 4) % (2 * travel);
        int left = step < travel ? step : 2 * travel - step;
        int top = (h - size) / 2;
        if (x >= left && x < left + size && y >= top && y < top + size)
            return head[3];
        int bar = ((x + n * 2) % w) * BARS.length / w;
        return BARS[bar];
    }
}
