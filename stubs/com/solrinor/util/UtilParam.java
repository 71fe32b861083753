// Stand-in for the camera SDK (com.solrinor), which no registry serves. Written from the app's callers.
package com.solrinor.util;

/**
 * SDK switches. The stand-in has no OpenGL renderer, so DecoderThread takes the RGB565 path.
 */
public class UtilParam {

    /** true: decode to Y/U/V planes for an OpenGL ES 2.0 renderer; false: decode to RGB565. */
    public static boolean isSupportOpengl20 = false;
}
