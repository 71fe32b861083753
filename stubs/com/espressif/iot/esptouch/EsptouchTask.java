/*
 * Stand-in for the Espressif EspTouch (SmartConfig) library (com.espressif.iot.esptouch), which
 * no registry serves: written from its caller in this app (SmartConfigActivity, which runs
 * new EsptouchTask(ssid, bssid, password, isSsidHidden, context), setEsptouchListener and the
 * blocking executeForResults(1) on an AsyncTask thread).
 *
 * Instead of the real library's broadcast encoding, the Wi-Fi settings go as one UDP datagram to
 * a single address (no broadcast), set by Java system properties:
 *   esptouch.host     device stand-in address        default 127.0.0.1
 *   esptouch.port     device stand-in UDP port       default 7001
 *   esptouch.timeout  total wait in milliseconds     default 60000
 *
 * Request (app -> device), UTF-8 JSON, the same datagram re-sent every 1000 ms from one local
 * UDP socket until the task ends:
 *   {"type":"esptouch","ssid":"<SSID>","bssid":"<access point BSSID, or empty>",
 *    "password":"<password>","hidden":<true|false>}
 *
 * Reply (device -> app), UTF-8 JSON in one UDP datagram sent back to the request's source
 * address and port:
 *   {"bssid":"<the device's BSSID/MAC, e.g. 18:fe:34:a1:b2:c3>"}
 * Replies that are not JSON or carry no bssid are ignored; a device is counted once (BSSIDs
 * compared without case, ':' and '-'), however often it answers.
 *
 * executeForResults(n) blocks until n devices answered (n <= 0: until the timeout, collecting
 * all), the timeout ran out or the calling thread was interrupted (AsyncTask.cancel(true)). The
 * listener hears about each device as it answers, on that thread. The result is the list of
 * devices that answered, empty when none did.
 */
package com.espressif.iot.esptouch;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class EsptouchTask implements IEsptouchTask {

    private static final String TAG = "EsptouchTask";

    private static final String DEFAULT_HOST = "127.0.0.1";
    private static final int DEFAULT_PORT = 7001;
    private static final long DEFAULT_TIMEOUT_MS = 60000;
    private static final long RESEND_INTERVAL_MS = 1000;
    /** Longest single wait for a reply, so interruption and resending are noticed quickly. */
    private static final int RECEIVE_SLICE_MS = 200;

    private final String apSsid;
    private final String apBssid;
    private final String apPassword;
    private final boolean isSsidHidden;
    private volatile IEsptouchListener listener;

    /** The context is not needed: nothing is broadcast, so no multicast lock is taken. */
    public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden,
                        Context context) {
        this.apSsid = apSsid;
        this.apBssid = apBssid;
        this.apPassword = apPassword;
        this.isSsidHidden = isSsidHidden;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        String host = System.getProperty("esptouch.host", DEFAULT_HOST);
        int port = intProperty("esptouch.port", DEFAULT_PORT);
        long timeout = longProperty("esptouch.timeout", DEFAULT_TIMEOUT_MS);

        DatagramSocket socket = null;
        try {
            InetAddress address = InetAddress.getByName(host);
            byte[] request = buildRequest().getBytes(StandardCharsets.UTF_8);
            socket = new DatagramSocket();
            byte[] buffer = new byte[2048];
            long deadline = System.currentTimeMillis() + timeout;
            long nextSend = 0;
            while (!Thread.currentThread().isInterrupted()) {
                long now = System.currentTimeMillis();
                if (now >= deadline) {
                    break;
                }
                if (now >= nextSend) {
                    try {
                        socket.send(new DatagramPacket(request, request.length, address, port));
                    } catch (IOException e) {
                        Log.w(TAG, "Sending to " + host + ":" + port + " failed", e);
                    }
                    nextSend = now + RESEND_INTERVAL_MS;
                }
                long wait = Math.min(RECEIVE_SLICE_MS, Math.min(nextSend, deadline) - now);
                socket.setSoTimeout((int) Math.max(1, wait));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                Result result = parseReply(packet);
                if (result == null || !seen.add(normalize(result.bssid))) {
                    continue;
                }
                results.add(result);
                IEsptouchListener l = listener;
                if (l != null) {
                    l.onEsptouchResultAdded(result);
                }
                if (expectTaskResultCount > 0 && results.size() >= expectTaskResultCount) {
                    break;
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "EspTouch stopped", e);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return results;
    }

    private String buildRequest() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "esptouch");
            json.put("ssid", apSsid != null ? apSsid : "");
            json.put("bssid", apBssid != null ? apBssid : "");
            json.put("password", apPassword != null ? apPassword : "");
            json.put("hidden", isSsidHidden);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    private static Result parseReply(DatagramPacket packet) {
        String text = new String(packet.getData(), packet.getOffset(), packet.getLength(),
                StandardCharsets.UTF_8).trim();
        try {
            JSONObject json = new JSONObject(text);
            String bssid = json.optString("bssid", "");
            return bssid.isEmpty() ? null : new Result(bssid);
        } catch (JSONException e) {
            Log.w(TAG, "Ignoring reply that is not JSON: " + text);
            return null;
        }
    }

    private static String normalize(String bssid) {
        return bssid.replace(":", "").replace("-", "").toLowerCase(Locale.US);
    }

    private static int intProperty(String name, int fallback) {
        try {
            return Integer.parseInt(System.getProperty(name, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long longProperty(String name, long fallback) {
        try {
            return Long.parseLong(System.getProperty(name, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** One device that answered; the BSSID tells the devices apart. */
    private static final class Result implements IEsptouchResult {
        final String bssid;

        Result(String bssid) {
            this.bssid = bssid;
        }
    }
}
