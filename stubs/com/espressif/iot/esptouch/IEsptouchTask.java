/*
 * Stand-in for the Espressif EspTouch (SmartConfig) library (com.espressif.iot.esptouch), which
 * no registry serves: written from its caller in this app (SmartConfigActivity). See EsptouchTask.
 */
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
    void setEsptouchListener(IEsptouchListener listener);

    /**
     * Hands the Wi-Fi settings to the devices and blocks until expectTaskResultCount devices
     * answered (all that answer within the timeout when it is 0 or less), the timeout ran out, or
     * the calling thread was interrupted. Returns the devices that answered (maybe none).
     */
    List<IEsptouchResult> executeForResults(int expectTaskResultCount);
}
