/*
 * Stand-in for the Espressif EspTouch (SmartConfig) library (com.espressif.iot.esptouch), which
 * no registry serves: written from its caller in this app (SmartConfigActivity). One device that
 * answered the Wi-Fi hand-over (see EsptouchTask for the packet format).
 */
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {
    /** The device's BSSID / MAC as it reported it. */
    String getBssid();

    /** The device's IP address as it reported it (the answer's source address if it gave none). */
    InetAddress getInetAddress();
}
