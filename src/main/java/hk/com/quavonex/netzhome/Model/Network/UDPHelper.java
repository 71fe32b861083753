package hk.com.quavonex.netzhome.Model.Network;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * UDP datagrams to devices on the local network.
 */
public class UDPHelper {

    private static final String TAG = "udp";

    /**
     * Receives the datagrams devices send to the phone.
     */
    public interface UDPHelperListener {
        void onDataReceive(byte[] data);

        void onError(Exception e);
    }

    /**
     * Sends data as one datagram to ip:port. The address may be a single host or a broadcast
     * address such as 255.255.255.255. The send runs on its own thread, so it can be called from
     * the main thread; a failure is only logged.
     */
    public static void sendUDPPacket(final String ip, final int port, final byte[] data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();
                    socket.setBroadcast(true);
                    InetAddress address = InetAddress.getByName(ip);
                    socket.send(new DatagramPacket(data, data.length, address, port));
                    Log.d(TAG, String.format("sent %d bytes to %s:%d", data.length, ip, port));
                } catch (Exception e) {
                    Log.e(TAG, "send to " + ip + ":" + port + " failed", e);
                } finally {
                    if (socket != null)
                        socket.close();
                }
            }
        }).start();
    }
}
