/*
 * Stand-in for the YouTube player view library (com.jaedongchicken.ytplayer), which no registry
 * serves: written from its caller in this app (UserGuideActivity). Player options handed to
 * YoutubePlayerView.initialize; the app only sets enablejsapi.
 */
package com.jaedongchicken.ytplayer.model;

public class YTParams {

    private int enablejsapi;

    public YTParams() {
    }

    public void setEnablejsapi(int enablejsapi) {
        this.enablejsapi = enablejsapi;
    }
}
