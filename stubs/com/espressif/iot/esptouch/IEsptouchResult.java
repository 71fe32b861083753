/*
 * Stand-in for the Espressif EspTouch (SmartConfig) library (com.espressif.iot.esptouch), which
 * no registry serves: written from its caller in this app (SmartConfigActivity). One device that
 * answered the Wi-Fi hand-over (see EsptouchTask for the packet format).
 */
package com.espressif.iot.esptouch;

/** SmartConfigActivity only learns that a device answered; it reads nothing of the answer. */
public interface IEsptouchResult {
}
