/*
 * Exercises app components directly rather than through navigation: a LAN discovery round trip
 * against a device simulated on local UDP and TCP sockets, temperature packets fed to a device
 * detail page's UDP listeners, the serial job queue of DBConnectionManager, and three fragments
 * added to MenuActivity by hand. Each test logs in with the inherited helpers and then checks the
 * outcome on screen through phone or in CloudServer's stored state through user() and binding().
 * lanDevice and connect run on a background thread and report into a synchronized list, which the
 * test thread reads only after join.
 */
package hk.com.quavonex.netzhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import hk.com.quavonex.netzhome.Activity.DeviceDetailActivity;
import hk.com.quavonex.netzhome.Activity.MenuActivity;
import hk.com.quavonex.netzhome.Fragment.BubbleFragment;
import hk.com.quavonex.netzhome.Fragment.BubbleModeFragment;
import hk.com.quavonex.netzhome.Fragment.SceneButtonFragment;
import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.Model.DiscoveryManager;
import hk.com.quavonex.netzhome.Model.Network.DBConnectionManager;
import hk.com.quavonex.netzhome.Model.Network.PacketComposer;
import hk.com.quavonex.netzhome.Model.Network.UDPHelper;
import hk.com.quavonex.netzhome.utils.SPUtils;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;
import standin.CloudServer;

/** Public parts that no screen starts, run the way a caller would use them. */
public class PublicPartsTest extends AppTest {

    @Test
    public void discoveryRoundsReachTheDeviceAndItsAnswerComesBack() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) phone.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        System.setProperty("discovery.broadcast", "127.0.0.1");
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        // The UDP socket is bound to 7002 before discoverDevice runs, so no round goes out before
        // the device listens; try-with-resources closes it once the join returns.
        try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 7002))) {
            Thread device = new Thread(() -> lanDevice(udp, heard));
            device.start();
            DiscoveryManager.getSharedManager().discoverDevice(phone.app(), new ArrayList<>(Arrays.asList("101021100000A01", "101021100000A02")));
            // The join is capped at 20 s; the device thread also ends on its own after one second
            // without a packet.
            device.join(20000);
        } finally {
            // Cleared in finally so later tests see the default broadcast target even when this
            // one fails.
            System.clearProperty("discovery.broadcast");
        }
        // two ids: rounds up to the limit of ids + 5, and one more
        assertEquals(8, heard.size());
        for (String round : heard) {
            assertEquals("I:7F000001;D:101021100000A01;D:101021100000A02 echoed", round);
        }
    }

    @Test
    public void temperatureListenersTakeTheReadingFromAPacket() throws Exception {
        login("demo@smarthome.example", "demo1234");
        phone.tap("content_menu_button3_layout");
        showTab("tab_bar_sensor", "grid_viewPager");
        phone.tap("Living Room Thermometer");
        phone.top(DeviceDetailActivity.class);
        // Waiting for 22˚C shows the page has loaded the server's reading, so the later values can
        // only come from the packet.
        assertTrue(phone.waitUntil("22˚C", 8000));
        DeviceDetailActivity.MyAdapter pages = (DeviceDetailActivity.MyAdapter) ((ViewPager) phone.get("device_detail_pager")).getAdapter();
        // The F value is the reading the two pages are expected to show, as 25˚C and 30˚C.
        PacketComposer packet = new PacketComposer(true, 0x21);
        packet.addParam("D", "101021800000C02");
        packet.addParam("F", "00650070");
        List<Throwable> errors = new ArrayList<>();
        // no poll of the device is under way, whose answer would put the server's reading back
        assertTrue(waitFor(() -> AjaxCallback.getActiveCount() == 0));
        // Both pager pages, 0 and 1, get the same packet, each through the listener held in its
        // own private field.
        for (int i = 0; i < 2; i++) {
            // a packet comes in on a network thread
            UDPHelper.UDPHelperListener listener = udpListener(pages.getItem(i));
            // onDataReceive runs on a separate thread, as it would from the network; an exception
            // there would otherwise be lost, so the handler stores it and the check on "[]"
            // reports it.
            Thread receiver = new Thread(() -> listener.onDataReceive(packet.getPacketData()));
            receiver.setUncaughtExceptionHandler((t, e) -> errors.add(e));
            receiver.start();
            receiver.join();
        }
        // what the listeners posted runs, with no time passing (no new poll starts)
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", errors.toString());
        assertEquals("25˚C", ((TextView) pages.getItem(0).getView().findViewById(R.id.temp)).getText().toString());
        assertEquals("30˚C", ((TextView) pages.getItem(1).getView().findViewById(R.id.temp)).getText().toString());
    }

    @Test
    public void queuedRequestsRunOneAfterTheOther() throws Exception {
        login("demo@smarthome.example", "demo1234");
        // shares is the getShare request count before the jobs; the listener logs path, resCode
        // and the count at the moment of each callback.
        int shares = CloudServer.requests("/smart/share/getShare");
        List<String> results = Collections.synchronizedList(new ArrayList<>());
        DBConnectionManager.DBConnectionListener listener = (path, json) ->
                results.add(path + " " + json.optString("resCode") + " " + CloudServer.requests("/smart/share/getShare"));
        DBConnectionManager queue = DBConnectionManager.sharedManager(new AQuery(phone.app()));
        queue.addJob("smart/user/getAlertMode", listener);
        queue.addJob("smart/share/getShare", listener);
        // Polls at most 100 times at 50 ms, about 5 s, until both callbacks have arrived.
        for (int i = 0; i < 100 && results.size() < 2; i++) {
            phone.waitFor(50);
        }
        // the second request is sent only once the first one's answer is in
        assertEquals(Arrays.asList("smart/user/getAlertMode 200 " + shares, "smart/share/getShare 200 " + (shares + 1)), results);
    }

    @Test
    public void alertModeBubbleSetsTheUserMode() throws Exception {
        MenuActivity menu = menu();
        BubbleFragment bubble = new BubbleFragment();
        Bundle args = new Bundle();
        // The bubble takes the logged-in user's USERID from SPUtils as its argument.
        args.putString("USERID", SPUtils.getString(menu, "USERID"));
        bubble.setArguments(args);
        menu.getSupportFragmentManager().beginTransaction().add(R.id.container, bubble)
                .addToBackStack(BubbleFragment.class.toString()).commit();
        assertTrue(phone.waitUntil("All Device Off", 5000));
        phone.tap("All Device Off");
        // Waits until the server's first user has mode OFF; after the tap the bubble must be gone
        // from the screen.
        assertTrue(waitFor(() -> user().getString("mode").equals("OFF")));
        assertEquals(null, phone.find("All Device Off"));
    }

    @Test
    public void deviceModeBubbleSetsTheDeviceMode() throws Exception {
        MenuActivity menu = menu();
        // a caller offers the bubble for a device of the loaded list
        assertTrue(waitFor(() -> DeviceManager.getSharedManager().getDeviceByID("101020600000C01") != null));
        // BubbleModeFragment goes through the platform fragment manager, while BubbleFragment
        // above uses the support one.
        menu.getFragmentManager().beginTransaction()
                .add(R.id.container, BubbleModeFragment.newInstance(SPUtils.getString(menu, "USERID"), "101020600000C01"))
                .addToBackStack(null).commit();
        assertTrue(phone.waitUntil("Silent Mode", 5000));
        phone.tap("Silent Mode");
        // The server's binding with user_device_id 5005 must switch its notice_mode to SILENT.
        assertTrue(waitFor(() -> binding("5005").getString("notice_mode").equals("SILENT")));
        // After the choice the menu's first button must be visible again and the bubble closed.
        assertTrue(phone.waitUntil("content_menu_button1", 3000) && phone.find("Silent Mode") == null);
    }

    @Test
    public void sceneButtonGridShowsTheActions() throws Exception {
        MenuActivity menu = menu();
        menu.getSupportFragmentManager().beginTransaction().add(R.id.container, new SceneButtonFragment())
                .addToBackStack(null).commit();
        // Only checks that the grid shows the add-action label.
        assertTrue(phone.waitUntil(text(R.string.scene_detail_add_action), 3000));
    }

    /** A device on the LAN: hears discovery packets on UDP 7002 and answers on the phone's TCP 7003. */
    private static void lanDevice(DatagramSocket udp, List<String> heard) {
        try {
            // The one-second timeout ends the loop: a SocketTimeoutException after the last round
            // exits quietly, while any other exception is added to heard so the test's assertions
            // show it.
            udp.setSoTimeout(1000);
            while (true) {
                DatagramPacket in = new DatagramPacket(new byte[1024], 1024);
                udp.receive(in);
                // Only the received length is passed on; the rest of the 1024-byte buffer would
                // add trailing zeros.
                String body = PacketComposer.checkAndDecryptPacket(Arrays.copyOf(in.getData(), in.getLength()));
                // The eight characters after "I:" are the phone's IPv4 address as four hex pairs,
                // each parsed into one byte.
                String ip = body.substring(body.indexOf("I:") + 2, body.indexOf("I:") + 10);
                InetAddress phone = InetAddress.getByAddress(new byte[] {(byte) Integer.parseInt(ip.substring(0, 2), 16),
                        (byte) Integer.parseInt(ip.substring(2, 4), 16), (byte) Integer.parseInt(ip.substring(4, 6), 16), (byte) Integer.parseInt(ip.substring(6, 8), 16)});
                PacketComposer answer = new PacketComposer(false, 99);
                // The answer names only the first id, whatever ids the round carried.
                answer.addParam("D", "101021100000A01");
                byte[] sent = answer.getPacketData();
                try (Socket tcp = connect(phone)) {
                    tcp.setSoTimeout(3000);
                    OutputStream out = tcp.getOutputStream();
                    out.write(sent);
                    out.flush();
                    InputStream back = tcp.getInputStream();
                    byte[] echo = new byte[sent.length];
                    int n = 0;
                    // read may return fewer bytes than asked for, so the loop continues until as
                    // many bytes as were sent have come back.
                    while (n < echo.length) {
                        n += back.read(echo, n, echo.length - n);
                    }
                    // The round's decrypted body is logged with whether the phone echoed the
                    // answer unchanged.
                    heard.add(body + (Arrays.equals(sent, echo) ? " echoed" : " not echoed"));
                }
            }
        } catch (java.net.SocketTimeoutException e) {
            // no more rounds
        } catch (Exception e) {
            heard.add(e.toString());
        }
    }

    /** The phone's discovery server is up a moment after its packet left. */
    private static Socket connect(InetAddress phone) throws Exception {
        // Tries up to 101 times, 20 ms apart (about 2 s), because the phone opens its TCP 7003
        // server only after sending the packet; the failure at i == 100 is rethrown.
        for (int i = 0; ; i++) {
            try {
                return new Socket(phone, 7003);
            } catch (java.net.ConnectException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    private UDPHelper.UDPHelperListener udpListener(Fragment page) throws Exception {
        // getDeclaredField on the runtime class finds udpReceive only when that exact class
        // declares it, not a superclass.
        Field field = page.getClass().getDeclaredField("udpReceive");
        field.setAccessible(true);
        return (UDPHelper.UDPHelperListener) field.get(page);
    }

    private MenuActivity menu() {
        login("demo@smarthome.example", "demo1234");
        return phone.top(MenuActivity.class);
    }




    private static JSONObject user() throws Exception {
        // The first user in the server state is the logged-in sample account.
        return CloudServer.state().getJSONArray("users").getJSONObject(0);
    }

    private static JSONObject binding(String userDeviceId) throws Exception {
        JSONArray devices = user().getJSONArray("devices");
        // Linear search by user_device_id; null when no binding matches.
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("user_device_id").equals(userDeviceId)) {
                return devices.getJSONObject(i);
            }
        }
        return null;
    }
}
