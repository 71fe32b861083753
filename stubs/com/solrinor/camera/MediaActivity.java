// Stand-in for the camera SDK (com.solrinor), which no registry serves. Written from the app's callers.
package com.solrinor.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrinor.bean.ImageBean;
import com.solrinor.camera.control.CameraCloud;
import com.solrinor.camera.control.ITHKVideoView;
import com.solrinor.mediaVideo.DecoderThread;
import com.solrinor.mediaVideo.FrameQueue;
import com.solrinor.mediaVideo.FrameSource;
import com.solrinor.mediaVideo.VideoFrame;
import com.solrinor.mediaVideo.VideoLib;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Live video of one camera. While the screen is in front, CameraStream feeds FrameQueue,
 * DecoderThread decodes with VideoLib and pushes to FrameSource, and the pictures are drawn in an
 * ITHKVideoView. When it closes, the last picture is left in ImageBean.
 */
public class MediaActivity extends Activity {

    public static final String EXTRA_SID = "sid";
    public static final String EXTRA_DEVICE_NAME = "deviceName";

    public static final int VIDEO_WIDTH = 320;
    public static final int VIDEO_HEIGHT = 240;

    /** The stand-in does not record. */
    public boolean isRecordingVideo = false;

    private String sid;
    private ITHKVideoView videoView;
    private TextView stateText;
    private CameraStream cameraStream;
    private DecoderThread decoderThread;
    private volatile boolean playing;
    private Bitmap lastBitmap;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean renderPosted = new AtomicBoolean();
    private final Runnable renderRunnable = new Runnable() {
        @Override
        public void run() {
            renderPosted.set(false);
            VideoFrame frame = FrameSource.getInstance().takeFrame();
            if (frame == null || !playing)
                return;
            Bitmap bitmap = toBitmap(frame);
            if (bitmap != null) {
                lastBitmap = bitmap;
                videoView.setImageBitmap(bitmap);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sid = getIntent().getStringExtra(EXTRA_SID);
        String name = getIntent().getStringExtra(EXTRA_DEVICE_NAME);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setText(name == null || name.isEmpty() ? sid : name);
        root.addView(title);

        videoView = new ITHKVideoView(this);
        videoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        videoView.setBackgroundColor(Color.DKGRAY);
        root.addView(videoView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        stateText = new TextView(this);
        stateText.setTextColor(Color.WHITE);
        stateText.setText("The camera is offline");
        stateText.setVisibility(View.GONE);
        root.addView(stateText);

        Button back = new Button(this);
        back.setText("Back");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(back);

        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!CameraCloud.isStreaming(sid)) {
            stateText.setVisibility(View.VISIBLE);
            return;
        }
        stateText.setVisibility(View.GONE);
        FrameQueue.getInstance().clear();
        FrameSource.getInstance().clear();
        playing = true;
        decoderThread = new DecoderThread(this, new VideoLib(), VIDEO_WIDTH, VIDEO_HEIGHT);
        decoderThread.start();
        cameraStream = new CameraStream(sid, VIDEO_WIDTH, VIDEO_HEIGHT);
        cameraStream.start();
    }

    @Override
    protected void onPause() {
        playing = false;
        // Closed by the Back button or the back key alike: the last picture is left for the app.
        if (isFinishing())
            ImageBean.getInstance().setImage(sid, lastBitmap);
        if (cameraStream != null) {
            cameraStream.shutdown();
            cameraStream = null;
        }
        if (decoderThread != null) {
            decoderThread.shutdown();
            decoderThread = null;
        }
        handler.removeCallbacks(renderRunnable);
        renderPosted.set(false);
        super.onPause();
    }

    @Override
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
    }

    /** Recording is not part of the stand-in; DecoderThread calls this only while isRecordingVideo. */
    public void writeMp4Data(VideoFrame frame) {
    }

    /** Called by FrameSource (decoder thread): draws its newest frame on the main thread. */
    public void requestRender() {
        if (renderPosted.compareAndSet(false, true))
            handler.post(renderRunnable);
    }

    private static Bitmap toBitmap(VideoFrame frame) {
        int w = VIDEO_WIDTH, h = VIDEO_HEIGHT;
        int[] pixels = new int[w * h];
        byte[] rgb = frame.getRgbData();
        if (rgb != null && rgb.length >= w * h * 2) {
            for (int i = 0; i < w * h; i++) {
                int v = (rgb[2 * i] & 0xff) | (rgb[2 * i + 1] & 0xff) << 8;
                int r = (v >> 11 & 0x1f) * 255 / 31;
                int g = (v >> 5 & 0x3f) * 255 / 63;
                int b = (v & 0x1f) * 255 / 31;
                pixels[i] = 0xff000000 | r << 16 | g << 8 | b;
            }
        } else if (frame.getYData() != null && frame.getUData() != null && frame.getVData() != null) {
            byte[] yData = frame.getYData(), uData = frame.getUData(), vData = frame.getVData();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = (yData[y * w + x] & 0xff) - 16;
                    int d = (uData[(y / 2) * (w / 2) + x / 2] & 0xff) - 128;
                    int e = (vData[(y / 2) * (w / 2) + x / 2] & 0xff) - 128;
                    int r = clip((298 * c + 409 * e + 128) >> 8);
                    int g = clip((298 * c - 100 * d - 208 * e + 128) >> 8);
                    int b = clip((298 * c + 516 * d + 128) >> 8);
                    pixels[y * w + x] = 0xff000000 | r << 16 | g << 8 | b;
                }
            }
        } else {
            return null;
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clip(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
