// Stand-in for the camera SDK (com.solrinor), which no registry serves. Written from the app's callers.
package com.solrinor.util;

/**
 * Stream header parser of the SDK. DecoderThread only declares a field of this type, so the
 * stand-in has no members.
 */
public class HeadParses {
}
