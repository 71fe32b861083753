package hk.com.quavonex.netzhome.Model.Network;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * One-shot TCP server on its own thread: it waits for one device to connect to the port, hands
 * each chunk the device sends to the listener and writes back whatever the listener returns, until
 * the device closes the connection. The port is released as soon as the device has connected, so
 * the next TCPHelper can listen on it.
 */
public class TCPHelper extends Thread {

    private static final String TAG = "tcp";

    /**
     * How long to wait for a device to connect, and for the next data from a connected device.
     */
    private static final int TIMEOUT = 10000;

    private final int port;
    private final TCPHelperResponseListener listener;

    /**
     * Called on the TCPHelper thread.
     */
    public interface TCPHelperResponseListener {
        /**
         * No device connected, or a connected device sent nothing, within the timeout.
         */
        void tcpTimeout();

        void onClientConnected(String ip);

        /**
         * Returns the bytes to send back to the device, or null to send nothing.
         */
        byte[] onDataReceived(String ip, byte[] data);

        /**
         * The connection with the device has ended (closed by the device, or after a timeout).
         */
        void onClientDisconnected(String ip);
    }

    public TCPHelper(int port, TCPHelperResponseListener listener) {
        this.port = port;
        this.listener = listener;
    }

    @Override
    public void run() {
        Socket client;
        ServerSocket server = null;
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(port));
            server.setSoTimeout(TIMEOUT);
            client = server.accept();
        } catch (SocketTimeoutException e) {
            Log.d(TAG, "no client on port " + port);
            listener.tcpTimeout();
            return;
        } catch (IOException e) {
            Log.e(TAG, "listen on port " + port + " failed", e);
            return;
        } finally {
            if (server != null) {
                try {
                    server.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        String ip = client.getInetAddress().getHostAddress();
        listener.onClientConnected(ip);
        try {
            client.setSoTimeout(TIMEOUT);
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                byte[] reply = listener.onDataReceived(ip, Arrays.copyOf(buffer, n));
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (SocketTimeoutException e) {
            Log.d(TAG, "client " + ip + " sent nothing");
            listener.tcpTimeout();
        } catch (IOException e) {
            Log.e(TAG, "client " + ip + " failed", e);
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        listener.onClientDisconnected(ip);
    }
}
