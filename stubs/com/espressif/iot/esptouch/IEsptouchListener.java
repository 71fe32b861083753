/*
 * Stand-in for the Espressif EspTouch (SmartConfig) library (com.espressif.iot.esptouch), which
 * no registry serves: written from its caller in this app (SmartConfigActivity). Told about each
 * device that answered, once per device, on the thread running executeForResults.
 */
package com.espressif.iot.esptouch;

public interface IEsptouchListener {
    void onEsptouchResultAdded(IEsptouchResult result);
}
