// Stand-in for the camera SDK (com.solrinor), which no registry serves. Written from the app's callers.
package com.solrinor.camera.control;

/**
 * Result callback of every camera SDK request. Status 0 means success; the other codes depend on
 * the request (see the manager classes). Always called later on the main thread, never from inside
 * the request call.
 */
public interface ITHKStatusListener {
    void ithkStatus(int status);
}
