package hk.com.quavonex.netzhome.Model.Network;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Facts about the phone's own network connection, for the LAN packets.
 */
public class NetworkTools {

    /**
     * The phone's Wi-Fi IPv4 address as eight upper-case hex digits in network order, for
     * example "C0A80102" for 192.168.1.2. Gives "00000000" when Wi-Fi has no address.
     */
    public static String getIPHEXString(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WifiInfo keeps the first octet in the lowest byte.
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return String.format("%02X%02X%02X%02X",
                ip & 0xFF, (ip >> 8) & 0xFF, (ip >> 16) & 0xFF, (ip >> 24) & 0xFF);
    }
}
