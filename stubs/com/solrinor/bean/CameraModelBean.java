// Stand-in for the camera SDK (com.solrinor), which no registry serves. Written from the app's callers.
package com.solrinor.bean;

/**
 * Options of the live-video screen for one camera model. "1" hides the control, "0" shows it.
 * The stand-in's live screen has no speaker or microphone, so the values are only kept.
 */
public class CameraModelBean {

    private String hideSpeaker = "0";
    private String hideMicrophone = "0";

    public void setHideSpeaker(String hideSpeaker) {
        this.hideSpeaker = hideSpeaker;
    }

    public void setHideMicrophone(String hideMicrophone) {
        this.hideMicrophone = hideMicrophone;
    }
}
