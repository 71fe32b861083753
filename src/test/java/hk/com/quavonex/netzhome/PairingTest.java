package hk.com.quavonex.netzhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import com.solrinor.camera.control.ITHKDeviceManager;
import hk.com.quavonex.netzhome.Activity.BeforePairActivity;
import hk.com.quavonex.netzhome.Activity.CameraPairActivity;
import hk.com.quavonex.netzhome.Activity.MenuActivity;
import hk.com.quavonex.netzhome.Activity.PairActivity;
import hk.com.quavonex.netzhome.Activity.PairFailActivity;
import hk.com.quavonex.netzhome.Activity.PairInstructionActivity;
import hk.com.quavonex.netzhome.Activity.SmartConfigActivity;
import hk.com.quavonex.netzhome.utils.SPUtils;
import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import standin.CloudServer;

/**
 * Shares the phone, login and server set-up of AppTest; every test starts on the home Wi-Fi,
 * logged in as the demo account.
 */
public class PairingTest extends AppTest {
    /** Sample data: a plug in pairing mode, and a camera in pairing mode (its QR code). */
    static final String PLUG = "101021100000F01";
    /**
     * A camera code is longer than a device id; the camera tests expect only its first 15
     * characters to be bound on the server.
     */
    static final String CAMERA_QR = "101023300000F03SOL2019000000F03";
    /**
     * The demo account's user id as stored in the server state; `hasDevice` looks devices up under
     * it.
     */
    static final String DEMO = "10200000101";

    /** On the home Wi-Fi, logs in and goes from the grid's "+" to the pairing screen. */
    private void openPairing(String email, String password) {
        // The Wi-Fi name must be set before the screens open, because the pairing screen pre-fills
        // its SSID field from it.
        phone.wifi("Home Wi-Fi");
        login(email, password);
        phone.tap("content_menu_button3").tap("action_bar_addBtn").top(BeforePairActivity.class);
        phone.tap("before_pair_nextBtn").top(PairActivity.class);
    }

    private void enter(String code, String wifiPassword) {
        // The code and password are typed into their fields before the next button is tapped, so
        // an empty code goes through the same path as a typed one.
        phone.type("PAIR_ID", code).type("PAIR_PW", wifiPassword).tap("pair_page_nextBtn");
    }

    /** The phone's clock runs on a second at a time (replies arriving between) until the key shows. */
    private boolean runUntil(String key, int seconds) {
        // Stops as soon as the view appears. Otherwise each round advances the simulated clock one
        // second, firing delayed posts, then waits 100 ms of real time so background replies can
        // land. For example, `runUntil(key, 20)` covers at most 20 simulated seconds.
        for (int i = 0; i < seconds && phone.find(key) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            phone.waitFor(100);
        }
        // A final real-time wait of up to one second gives a reply that arrived in the last round
        // time to show its view.
        return phone.waitUntil(key, 1000);
    }

    private static JSONObject user(String id) throws Exception {
        // Scans the server's users in order and returns the first whose id matches, or null when
        // none does.
        for (JSONObject u : list(CloudServer.state().getJSONArray("users"))) {
            if (u.getString("id").equals(id)) {
                return u;
            }
        }
        return null;
    }


    private static boolean hasDevice(String userId, String deviceId) throws Exception {
        // Reads the user's bound devices from the live server state, so it reflects the pairing
        // result without going through the app.
        for (JSONObject b : list(user(userId).getJSONArray("devices"))) {
            if (b.getString("id").equals(deviceId)) {
                return true;
            }
        }
        return false;
    }

    private static java.util.List<JSONObject> list(JSONArray a) throws Exception {
        // Turns a JSONArray into a list so it can be walked with for-each; getJSONObject throws if
        // an element is not an object.
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    private String text(String id) {
        // Unlike the inherited text taking a string resource, this one reads the current contents
        // of the named EditText and throws ClassCastException for any other view.
        return ((EditText) phone.get(id)).getText().toString();
    }

    // ---- job 1: Wi-Fi details and device code ----

    @Test
    public void aTypedCodeWithTheWifiDetailsLeadsFromTheGridToTheInstructions() {
        openPairing("demo@smarthome.example", "demo1234");
        // The SSID field is filled from the phone's current Wi-Fi, not typed by the test.
        assertEquals("Home Wi-Fi", text("PAIR_SSID"));
        enter(PLUG, "home-wifi-1");
        PairInstructionActivity next = phone.top(PairInstructionActivity.class);
        assertEquals(PLUG, next.getIntent().getStringExtra("deviceID"));
        assertEquals("Home Wi-Fi", next.getIntent().getStringExtra("pairSSID"));
        assertEquals("home-wifi-1", next.getIntent().getStringExtra("pairPW"));
        // Besides travelling in the intent, the Wi-Fi password is saved under WIFIPASS, which is
        // what lets it come back on a later visit.
        assertEquals("home-wifi-1", SPUtils.getString(phone.app(), "WIFIPASS"));
    }

    @Test
    public void theWifiPasswordIsRememberedPerNetworkCanBeShownAndLeavingWifiClosesTheScreen() {
        openPairing("demo@smarthome.example", "demo1234");
        EditText password = (EditText) phone.get("PAIR_PW");
        // The password variation is tested as a bit, because the input type also carries the text
        // class bits.
        assertTrue((password.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
        phone.tap("pair_page2_show_password");
        // After the show-password tap the type equals the plain text class exactly, with no
        // password variation left.
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        // An empty code still saves the password, so going back and reopening the screen can show
        // it again.
        enter("", "home-wifi-1");
        phone.back().tap("before_pair_nextBtn");
        assertEquals("home-wifi-1", text("PAIR_PW"));
        // The visible-password state survives reopening the screen, not only the saved text.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) phone.get("PAIR_PW")).getInputType());

        // Switching to another network before reopening shows that the password is kept per SSID:
        // the office network starts with an empty field.
        phone.back().wifi("Office Wi-Fi").tap("before_pair_nextBtn");
        assertEquals("Office Wi-Fi", text("PAIR_SSID"));
        assertEquals("", text("PAIR_PW"));

        // Losing Wi-Fi while the pairing screen is open sends the app back to the previous screen
        // with the not-connected toast.
        phone.wifi(null);
        phone.top(BeforePairActivity.class);
        assertEquals(text(R.string.network_not_connected), phone.lastToast());
    }

    @Test
    public void codesOfAnotherCustomerOrLengthAreRefusedAnd888Passes() {
        openPairing("demo@smarthome.example", "demo1234");
        phone.toasts();
        // Three of these codes have 15 or 14 characters and one has 16; every one must be refused
        // with the same wrong-code toast.
        for (String code : new String[] {"101030400000001", "201020400000001", "10102040000001", "SOL2019000000X99"}) {
            enter(code, "home-wifi-1");
            // Only the 16-character code waits 1.5 s, because the server is asked about it; the
            // others are refused on the phone at once.
            phone.waitFor(code.length() == 16 ? 1500 : 0);
            phone.top(PairActivity.class);
            // Each iteration expects exactly one toast. This relies on phone.toasts() returning
            // only the toasts posted since its previous call, which is why it is called once
            // before the loop.
            assertEquals(code, Collections.singletonList(text(R.string.wrong_qr_code)), phone.toasts());
            // The scan button stays on screen after a refusal, so the user can retry without
            // leaving.
            assertNotNull(phone.find("barcode_imageView"));
        }
        // One activation check in total shows that only the 16-character code reached the server.
        assertEquals(1, CloudServer.requests("/smart/device/is_activated"));
        enter("108880400000001", "home-wifi-1");
        phone.top(PairInstructionActivity.class);
    }

    @Test
    public void aScannedCodeIsUsedAsATypedOneOnceTheCameraIsAllowed() {
        openPairing("demo@smarthome.example", "demo1234");
        // The first tap happens before camera permission is granted, so no scanner view may
        // appear.
        phone.type("PAIR_PW", "home-wifi-1").tap("barcode_imageView");
        assertNull(phone.find("compoundBarcodeView"));
        phone.allow().tap("barcode_imageView");
        assertNotNull(phone.find("compoundBarcodeView"));
        // A scanned value must take the same path as a typed code, ending on the instructions
        // screen with it as deviceID.
        phone.scan(PLUG);
        assertEquals(PLUG, phone.top(PairInstructionActivity.class).getIntent().getStringExtra("deviceID"));
    }

    // ---- job 2: instructions ----

    @Test
    public void theInstructionsShowTheProductsPictureAndTheFactoryResetChoiceToggles() {
        openPairing("demo@smarthome.example", "demo1234");
        enter("101022200000F02", "home-wifi-1");
        phone.top(PairInstructionActivity.class);
        ImageView picture = (ImageView) phone.get("pairing_instruction_image");
        // The shadow reports which drawable resource the picture was built from, so the check does
        // not depend on decoding images.
        assertEquals(R.drawable.pair_instruction_light, shadowOf(picture.getDrawable()).getCreatedFromResId());
        RadioButton reset = (RadioButton) phone.get("pair_factory_reset_button");
        phone.tap("pair_factory_reset_button");
        // A plain RadioButton cannot be unchecked by tapping it again; the screen toggles it
        // itself, so the second tap clears it.
        assertTrue(reset.isChecked());
        phone.tap("pair_factory_reset_button");
        assertFalse(reset.isChecked());
        // Three taps in all leave the choice checked, and it must reach SmartConfig as the
        // factoryReset extra.
        phone.tap("pair_factory_reset_button").tap("pairing_Btn");
        assertTrue(phone.top(SmartConfigActivity.class).getIntent().getBooleanExtra("factoryReset", false));
    }

    // ---- job 3: SmartConfig ----

    @Test
    public void thePlugGetsTheWifiIsConfirmedByTheServerAndShowsInTheGrid() throws Exception {
        openPairing("demo@smarthome.example", "demo1234");
        enter(PLUG, "home-wifi-1");
        phone.tap("pairing_Btn").top(SmartConfigActivity.class);
        // The grid's menu button reappearing within 20 simulated seconds means pairing finished
        // and the app returned to the menu.
        assertTrue(runUntil("content_menu_button3", 20));
        phone.top(MenuActivity.class);
        assertEquals(text(R.string.smartPair_sccess), phone.lastToast());
        assertTrue(hasDevice(DEMO, PLUG));
        // Without a factory reset the pairing request asks the server not to clear other owners,
        // sent as the string "0".
        assertEquals("0", CloudServer.lastRequest("/smart/user/isPairing").get("clear_other"));
        // The raw offset in milliseconds divided by 3600000 gives hours; for example 28800000 ms
        // gives 8.0, compared with a 0.001 tolerance.
        assertEquals(TimeZone.getDefault().getRawOffset() / 3600000.0,
                Double.parseDouble(device(PLUG).getString("timezone")), 0.001);
        assertTrue(phone.waitUntil("Smart Plug", 10000));
    }

    @Test
    public void whenNoDeviceAnswersTheFailScreenAndTheTimeoutMessageShow() throws Exception {
        // Shortens the SmartConfig wait for this test only; the finally block clears it so other
        // tests get the default.
        System.setProperty("esptouch.timeout", "5000");
        try {
            openPairing("demo@smarthome.example", "demo1234");
            enter(PLUG, "not-the-wifi-password");
            phone.tap("pairing_Btn");
            // Advances 118 simulated seconds at once so the screen's delayed timeout handling
            // fires without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(118));
            assertTrue(runUntil("pair_fail_ok_btn", 5));
            phone.top(PairFailActivity.class);
            assertEquals(text(R.string.timeout), phone.lastToast());
            assertFalse(hasDevice(DEMO, PLUG));
            // The server still marks the device as pairing, and it is not bound to the demo user.
            assertTrue(device(PLUG).getBoolean("pairing"));
            phone.tap("pair_fail_ok_btn").top(BeforePairActivity.class);
        } finally {
            System.clearProperty("esptouch.timeout");
        }
    }

    @Test
    public void anotherAccountsDeviceMovesOnlyWithFactoryReset() throws Exception {
        // Restarts the server with data in which this kettle is bound to another account.
        CloudServer.start(new File("src/test/resources/data/pairing-other-owner.json"));
        String kettle = "101021100000E01";
        openPairing("demo@smarthome.example", "demo1234");
        enter(kettle, "home-wifi-1");
        phone.tap("pairing_Btn");
        // Asks for a view that never exists, purely to run the clock for 8 seconds while the
        // server refuses the move.
        runUntil("no such view", 8);
        // Exactly one pairing request was made and the device stayed with its owner, so the app
        // does not retry on its own.
        assertEquals(1, CloudServer.requests("/smart/user/isPairing"));
        assertFalse(hasDevice(DEMO, kettle));
        phone.tap("pair_btnCancel").top(BeforePairActivity.class);

        phone.tap("before_pair_nextBtn");
        enter(kettle, "home-wifi-1");
        // This time the factory-reset choice is ticked before pairing starts.
        phone.tap("pair_factory_reset_button").tap("pairing_Btn");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(runUntil("content_menu_button3", 5));
        // With the reset ticked, clear_other is sent as "1", which lets the server move the
        // device.
        assertEquals("1", CloudServer.lastRequest("/smart/user/isPairing").get("clear_other"));
        assertTrue(hasDevice(DEMO, kettle));
        // The device leaves the other account rather than being bound to both.
        assertFalse(hasDevice("10200000102", kettle));
    }

    @Test
    public void leavingTheWifiBeforePairingStartsClosesThePairingScreen() {
        openPairing("demo@smarthome.example", "demo1234");
        enter(PLUG, "home-wifi-1");
        phone.top(PairInstructionActivity.class);
        // Wi-Fi is dropped after the instructions are shown but before pairing starts.
        phone.wifi(null);
        phone.tap("pairing_Btn");
        phone.top(BeforePairActivity.class);
        assertEquals(text(R.string.network_not_connected), phone.lastToast());
        // No pairing request may be sent once the connection is gone.
        assertEquals(0, CloudServer.requests("/smart/user/isPairing"));
    }

    @Test
    @Config(qualifiers = "de-w360dp-h640dp")
    public void theTimeZoneIsSentInAFormTheServerReadsOnAGermanPhone() throws Exception {
        TimeZone before = TimeZone.getDefault();
        // A fixed zone makes the expected value known, and the German locale makes
        // locale-formatted numbers differ from plain ones.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Hong_Kong"));
        try {
            openPairing("demo@smarthome.example", "demo1234");
            enter(PLUG, "home-wifi-1");
            phone.tap("pairing_Btn");
            assertTrue(runUntil("content_menu_button3", 20));
            // The stored value must be exactly "8", so a locale-formatted number such as "8,0"
            // would fail here.
            assertEquals("8", device(PLUG).getString("timezone"));
            // The time zone is sent in a single command update.
            assertEquals(1, CloudServer.requests("/smart/device/commandCodeValueUpdate"));
        } finally {
            // Restores the zone in finally so tests run after this one see the original default.
            TimeZone.setDefault(before);
        }
    }

    // ---- job 4: cameras ----

    @Test
    public void aCameraCodeIsCheckedTheCameraJoinsAndShowsInTheCameraList() throws Exception {
        openPairing("demo@smarthome.example", "demo1234");
        enter(CAMERA_QR, "home-wifi-1");
        // A camera code skips the instruction screen and opens the camera pairing screen directly.
        assertTrue(phone.waitUntil("camera_pair_text", 5000));
        phone.top(CameraPairActivity.class);
        assertTrue(runUntil("content_menu_button3", 15));
        assertEquals(text(R.string.smartPair_sccess), phone.lastToast());
        // The activation check for the camera carries the logged-in user's id.
        assertEquals(DEMO, CloudServer.lastRequest("/smart/device/is_activated").get("userId"));
        assertTrue(hasDevice(DEMO, CAMERA_QR.substring(0, 15)));
        // Switches to the camera tab, where a paired camera is expected to be listed by its name.
        showTab("tab_bar_camera", "grid_viewPager");
        assertTrue(phone.waitUntil("Garden Camera", 5000));
    }

    @Test
    public void aCameraGivenTheWrongWifiPasswordEndsInTheTimeout() throws Exception {
        openPairing("demo@smarthome.example", "demo1234");
        enter(CAMERA_QR, "not-the-wifi-password");
        assertTrue(phone.waitUntil("camera_pair_text", 5000));
        // Advances the clock by the camera manager's Wi-Fi configuration limit, read as seconds,
        // so the wrong password runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(ITHKDeviceManager.WIFI_CONFIG_TIMEOUT));
        // On timeout the app returns to the screen before pairing and shows the timeout toast.
        assertTrue(runUntil("before_pair_nextBtn", 5));
        assertEquals(text(R.string.timeout), phone.lastToast());
        assertFalse(hasDevice(DEMO, CAMERA_QR.substring(0, 15)));
    }
}
