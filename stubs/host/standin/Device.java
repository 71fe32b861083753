/*
 * Stand-in for the smart devices' Wi-Fi setup (the EspTouch side of their firmware), which is not
 * rebuilt: a UDP listener on the address and port that the EspTouch stand-in
 * (stubs/com/espressif/iot/esptouch/EsptouchTask.java) sends to, -Desptouch.host (127.0.0.1) and
 * -Desptouch.port (7001).
 *
 * The devices that wait in pairing mode are the data file's devices with "pairing": true (sockets,
 * lights and sensors; cameras pair through the camera SDK). On a datagram
 *   {"type":"esptouch","ssid":"...","bssid":"...","password":"...","hidden":...}
 * each of them joins the Wi-Fi - if the data file names a network ("wifi": {ssid, password}) only
 * when the details match it - and so connects to the cloud stand-in: it leaves pairing mode, is
 * online and marked "joined". Each one that joined answers the sender once with
 *   {"bssid":"<its MAC>"}
 * as EsptouchTask expects. A wrong network: no answer, as a real device that cannot join.
 *
 * The device's id is its 15-character device code, the one the user types (or scans) in
 * PairActivity. The app then asks /smart/user/isPairing with that id: once the device has joined,
 * the server makes it the asking account's device (CloudServerApi).
 */
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.json.JSONObject;

public final class Device {
    private static DatagramSocket socket;

    private Device() {
    }

    static synchronized void start() throws Exception {
        if (socket != null) {
            return;
        }
        InetAddress host = InetAddress.getByName(System.getProperty("esptouch.host", "127.0.0.1"));
        DatagramSocket s = new DatagramSocket(new InetSocketAddress(host, Integer.getInteger("esptouch.port", 7001)));
        socket = s;
        Thread t = new Thread(() -> listen(s), "device-standin");
        t.setDaemon(true);
        t.start();
    }

    static synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private static void listen(DatagramSocket s) {
        byte[] buffer = new byte[4096];
        while (!s.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                s.receive(packet);
                JSONObject request = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                if (!"esptouch".equals(request.optString("type"))) {
                    continue;
                }
                List<JSONObject> joined;
                synchronized (CloudServer.class) {
                    joined = CloudServerApi.joinWifi(request.optString("ssid"), request.optString("password"));
                }
                for (JSONObject d : joined) {
                    System.out.println("[device] " + d.optString("id") + " joined Wi-Fi \"" + request.optString("ssid") + "\"");
                    byte[] answer = new JSONObject().put("bssid", d.optString("mac")).toString().getBytes(StandardCharsets.UTF_8);
                    s.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (SocketException e) {
                return;
            } catch (Exception e) {
                System.out.println("[device] ignored a datagram: " + e);
            }
        }
    }
}
