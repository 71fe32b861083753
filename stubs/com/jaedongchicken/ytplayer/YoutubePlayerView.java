/*
 * Stand-in for the YouTube player view library (com.jaedongchicken.ytplayer), which no registry
 * serves: written from its caller in this app (UserGuideActivity; the view is in its layout).
 *
 * It plays nothing and loads nothing from the network. It is an empty FrameLayout that keeps the
 * player's state and reports it to the listener, synchronously: initialize gives onReady and the
 * state UNSTARTED; play gives PLAYING and pause gives PAUSED (each onStateChange only when the
 * state changes; before initialize they are ignored). setAutoPlayerHeight makes the view's height
 * 9/16 of its width.
 */
package com.jaedongchicken.ytplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.jaedongchicken.ytplayer.model.YTParams;

public class YoutubePlayerView extends FrameLayout {

    public enum STATE {
        NONE,
        UNSTARTED,
        PLAYING,
        PAUSED
    }

    public interface YouTubeListener {
        void onReady();

        void onStateChange(STATE state);

        void onPlaybackQualityChange(String quality);

        void onPlaybackRateChange(String rate);

        void onError(String error);

        void onApiChange(String api);

        void onCurrentSecond(double second);

        void onDuration(double duration);

        void logs(String log);
    }

    private STATE state = STATE.NONE;
    private YouTubeListener listener;
    private boolean autoHeight;

    public YoutubePlayerView(Context context) {
        super(context);
    }

    public YoutubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YoutubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** From now on the view's height follows its width at 16:9. */
    public void setAutoPlayerHeight(Context context) {
        autoHeight = true;
        requestLayout();
    }

    public void initialize(String videoId, YTParams params, YouTubeListener listener) {
        this.listener = listener;
        if (listener != null) {
            listener.logs("initialize " + videoId);
            listener.onReady();
        }
        setState(STATE.UNSTARTED);
    }

    public void play() {
        if (state != STATE.NONE) {
            setState(STATE.PLAYING);
        }
    }

    public void pause() {
        if (state == STATE.PLAYING) {
            setState(STATE.PAUSED);
        }
    }

    private void setState(STATE newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        if (listener != null) {
            listener.onStateChange(newState);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (autoHeight) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(width * 9 / 16, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
