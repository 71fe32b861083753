/*
 * Finds devices on the local network by broadcasting a discovery packet over UDP and listening for
 * replies over TCP. discoverDevice(Context, list) stores this phone's IP as a hex string, the ids
 * to find, and a limit on how many rounds can run. Each round sends one packet carrying an "I"
 * parameter and one "D" parameter per id, then starts a TCPHelper. Every client disconnection on
 * that helper starts the next round, until the limit is passed.
 */
package hk.com.quavonex.netzhome.Model;

import android.content.Context;
import android.util.Log;

import hk.com.quavonex.netzhome.Model.Network.NetworkTools;
import hk.com.quavonex.netzhome.Model.Network.PacketComposer;
import hk.com.quavonex.netzhome.Model.Network.TCPHelper;
import hk.com.quavonex.netzhome.Model.Network.UDPHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Discover the device location(IP)
 *
 */
@Deprecated
public class DiscoveryManager {

    /**
     * Created only by the private constructor, so it stays null until getSharedManager is first
     * called.
     */
    public static Map<String, String> ipStore;

    private static DiscoveryManager manager;
    private ArrayList<String> listToDiscover;
    private String selfIP = "";
    private int discoverCount;
    private int discoverLimit;
    private static final int DiscoverUDPPort = 7002;
    private static final int DiscoverTCPPort = 7003;
    private static final int DeviceControlPort = 7004;
    private static final String BroadcastIP = "255.255.255.255";

    private DiscoveryManager() {
        ipStore = new HashMap<>();
    }

    public void discoverDevice(Context context, ArrayList<String> list) {
        this.selfIP = NetworkTools.getIPHEXString(context);
        this.listToDiscover = list;
        // The limit check is discoverCount++ <= discoverLimit starting from 0, so 3 ids give a
        // limit of 8 and allow 9 rounds (counts 0 through 8).
        discoverLimit = list.size() + 5;
        discoverCount = 0;
        discoverDevice();
    }

    private void discoverDevice() {
        if (discoverCount++ <= discoverLimit) {
            PacketComposer pc = new PacketComposer(false, 99);
            pc.addParam("I", selfIP);
            for (String id : listToDiscover) {
                pc.addParam("D", id);
            }

            Log.d("tcp", pc.getPacket());
            // The UDP broadcast goes to DiscoverUDPPort, and a TCPHelper then waits for replies on
            // DiscoverTCPPort. The address is the setting "discovery.broadcast", BroadcastIP by
            // default.
            UDPHelper.sendUDPPacket(System.getProperty("discovery.broadcast", BroadcastIP), DiscoverUDPPort, pc.getPacketData());
            TCPHelper tcp = new TCPHelper(DiscoverTCPPort, this.tcpResponse);
            tcp.start();
        }
    }

    /**
     * Shared by every round's TCPHelper, so a disconnect from any round moves the count forward.
     */
    private TCPHelper.TCPHelperResponseListener tcpResponse = new TCPHelper.TCPHelperResponseListener() {

        @Override
        public void tcpTimeout() {

        }

        @Override
        public void onClientConnected(String ip) {
            Log.v("tcp", String.format("Client %s connected.", ip));
        }

        // Returns the received bytes unchanged, and null when nothing was received.
        @Override
        public byte[] onDataReceived(String ip, byte[] data) {
            if (data == null) {
                return null;
            }

            return data;
        }

        @Override
        public void onClientDisconnected(String ip) {
            Log.v("tcp", String.format("Client %s disconnected.", ip));

            // Each disconnect starts a round, so several clients disconnecting within one round
            // use up the limit faster.
            discoverDevice();
        }
    };

    /**
     * Creates the instance, and with it an empty ipStore, only on the first call.
     */
    public static DiscoveryManager getSharedManager() {
        if (manager == null) {
            manager = new DiscoveryManager();
        }

        return manager;
    }
}
