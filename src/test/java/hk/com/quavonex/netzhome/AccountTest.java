/*
 * Robolectric tests that drive the app through phone and check the result against CloudServer's
 * request counts and stored state. The helpers advance the main looper's clock, poll for toasts
 * and screens, and read the first user's record and the app's settings file. otherPhoneLogsIn
 * calls the server directly, outside the app, so that the session the app stored no longer
 * matches. The tests follow the account journeys J1 to J7: launcher routing, both login screens,
 * sign-up, password reset, activation mail, push token and the menu tabs.
 */
package hk.com.quavonex.netzhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import hk.com.quavonex.netzhome.Activity.LoginActivity;
import hk.com.quavonex.netzhome.Activity.LoginActivity2;
import hk.com.quavonex.netzhome.Activity.MenuActivity;
import hk.com.quavonex.netzhome.Activity.ResendEmailActivity;
import hk.com.quavonex.netzhome.Activity.ResetPasswordActivity;
import hk.com.quavonex.netzhome.Activity.WebViewActivity;
import hk.com.quavonex.netzhome.Fragment.GridViewFragment;
import hk.com.quavonex.netzhome.Fragment.ProfileFragment;
import hk.com.quavonex.netzhome.Fragment.RoomFragment;
import hk.com.quavonex.netzhome.Fragment.RulesFragment;
import hk.com.quavonex.netzhome.Fragment.SceneFragment;
import hk.com.quavonex.netzhome.utils.SPUtils;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import standin.CloudServer;

/** Start-up routing, both login screens, sign-up, password reset, activation mail, push token, menu. */
public class AccountTest extends AppTest {
    /**
     * Account present on the server; its password is demo1234 throughout.
     */
    private static final String DEMO = "demo@smarthome.example";

    /** Lets the app's clock run on by the given time (timers, animations), then settles. */
    private void later(long millis) {
        // With Robolectric's paused main looper, tasks posted up to the given delay run only when
        // idleFor moves the clock forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        phone.settle();
    }

    /** The next toast shown from now on (those shown before are skipped), waiting up to 5 s. */
    private String nextToast() {
        // Polls every 50 ms and returns the last entry of phone.toasts(), or null if none appears
        // within 5 s.
        long end = System.currentTimeMillis() + 5000;
        List<String> shown = phone.toasts();
        while (shown.isEmpty() && System.currentTimeMillis() < end) {
            phone.waitFor(50);
            shown = phone.toasts();
        }
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** The same account logs in on another phone: the server hands out a new session. */
    private static void otherPhoneLogsIn() throws Exception {
        // Uses a different push token from the app's, and asserts resCode 200 so that a failed
        // login stops the test here and not in a later step.
        HttpURLConnection c = (HttpURLConnection) new URL("https://app.smarthome.example/smart/user/login").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("username=demo%40smarthome.example&password=demo1234&appId=102&token=other&platform=A"
                .getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            assertEquals("200", new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("resCode"));
        }
    }

    /** Opens LoginActivity2 the way the logout and recreation paths do, and waits for its fade-in. */
    private LoginActivity2 openSecondLoginScreen() {
        phone.launch();
        // CLEAR_TASK with NEW_TASK makes LoginActivity2 the only activity, as it is after a
        // logout.
        phone.top().startActivity(new Intent(phone.app(), LoginActivity2.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.settle();
        // 1100 ms covers the screen's fade-in before its fields are typed into.
        later(1100);
        return phone.top(LoginActivity2.class);
    }

    /** Waits up to 10 s for the screen to become the given activity. */
    private void waitForScreen(Class<?> type) {
        long end = System.currentTimeMillis() + 10000;
        // Never fails on its own: after 10 s it returns, and the caller's phone.top(type) is what
        // asserts the screen.
        while (System.currentTimeMillis() < end && !type.isInstance(phone.top())) {
            phone.waitFor(100);
        }
    }

    private String user(String key) {
        try {
            // Index 0 is the account used by login(DEMO, ...); optString gives "" for a key the
            // record lacks.
            return CloudServer.state().getJSONArray("users").getJSONObject(0).optString(key);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Every value the app keeps in its settings file. */
    private String storedSettings() {
        // The whole map as one string lets a test check that a text appears in no key or value.
        return phone.app().getSharedPreferences("netzHomeSP", Context.MODE_PRIVATE).getAll().toString();
    }

    private Fragment shownFragment() {
        // R.id.container holds the fragment of the selected bottom tab.
        return phone.top(MenuActivity.class).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    // J1

    @Test
    public void storedSessionOpensTheMenuStraightFromTheLauncher() {
        // Back closes the last activity, so the next launch is a fresh start that must read the
        // stored session.
        login(DEMO, "demo1234");
        phone.top(MenuActivity.class);
        phone.back();
        assertNull(phone.top());
        phone.launch().waitFor(1000);
        phone.top(MenuActivity.class);
        // Still one login request and no logout: the menu opened without logging in again.
        assertEquals(1, CloudServer.requests("/smart/user/login"));
        assertEquals(0, CloudServer.requests("/smart/user/logout"));
    }

    @Test
    public void firstOpenTakesTheDeviceLanguageOnlyOnce() {
        phone.launch();
        // SPUtils.getBoolean defaults to true, so false shows the first launch stored FIRSTOPEN.
        assertFalse(SPUtils.getBoolean(phone.app(), "FIRSTOPEN"));
        assertEquals("en", ((LocalizationActivity) phone.top()).getCurrentLanguage().getLanguage());
    }

    // J2 (and the session check of J7, which leads to LoginActivity2)

    @Test
    public void sessionOpenedElsewhereLogsOutToTheSecondLoginScreenWhichLogsBackIn() throws Exception {
        login(DEMO, "demo1234");
        // The app's stored PW_SESSION is now stale, so the start-up session check logs it out.
        otherPhoneLogsIn();
        phone.back();
        phone.launch();
        waitForScreen(LoginActivity2.class);
        phone.top(LoginActivity2.class);
        assertEquals(1, CloudServer.requests("/smart/user/logout"));
        // clearAccount removed USERID, and getString returns "" for a missing key.
        assertEquals("", SPUtils.getString(phone.app(), "USERID"));
        later(1100);
        // USERNAME and RememberMe survive the logout, so the address is filled in and the box
        // stays ticked.
        assertEquals(DEMO, ((EditText) phone.get("et_username")).getText().toString());
        assertTrue(((Checkable) phone.get("radioButton_remember")).isChecked());
        // Unticking before logging in must be saved as RememberMe false.
        phone.tap("radioButton_remember");
        assertFalse(((Checkable) phone.get("radioButton_remember")).isChecked());
        phone.type("et_password", "demo1234").tap("btn_login");
        waitForScreen(MenuActivity.class);
        phone.top(MenuActivity.class);
        assertFalse(SPUtils.getBoolean(phone.app(), "RememberMe"));
        // The stored session must be the one the server issued for this new login.
        assertEquals(user("pw_session"), SPUtils.getString(phone.app(), "PW_SESSION"));
    }

    @Test
    public void bothLoginScreensReportAServerErrorForRepliesTheyCannotUse() {
        openSecondLoginScreen();
        // A username of spaces still reaches the server, which counts one login; the reply the app
        // gets yields the internal-server-error toast, and no progress dialog is left open.
        phone.type("et_username", "   ").type("et_password", "demo1234").tap("btn_login");
        assertEquals(text(R.string.login_fail_internal_server), nextToast());
        assertEquals(1, CloudServer.requests("/smart/user/login"));
        assertNull(phone.dialog());

        phone.back();
        // With the server stopped, the first login screen shows the same toast and stays open.
        CloudServer.stop();
        phone.launch().type("et_username", DEMO).type("et_password", "demo1234").tap("btn_login");
        assertEquals(text(R.string.login_fail_internal_server), nextToast());
        assertNull(phone.dialog());
        phone.top(LoginActivity.class);
    }

    @Test
    public void bothLoginScreensKeepTheSessionButNotThePassword() throws Exception {
        login(DEMO, "demo1234");
        phone.top(MenuActivity.class);
        assertEquals(user("pw_session"), SPUtils.getString(phone.app(), "PW_SESSION"));
        // Checks every stored key and value: the session is kept but the password text is not.
        assertFalse(storedSettings().contains("demo1234"));

        otherPhoneLogsIn();
        phone.back();
        phone.launch();
        waitForScreen(LoginActivity2.class);
        later(1100);
        phone.type("et_password", "demo1234").tap("btn_login");
        waitForScreen(MenuActivity.class);
        phone.top(MenuActivity.class);
        assertEquals(user("pw_session"), SPUtils.getString(phone.app(), "PW_SESSION"));
        assertFalse(storedSettings().contains("demo1234"));
    }

    // J3

    @Test
    public void signUpOpensTheRegisterPageFromBothLoginScreens() {
        phone.launch().tap("textview_signUp");
        phone.top(WebViewActivity.class);
        // The two login screens open different register hosts, both with appId=102 and lang=en_US.
        assertEquals("https://app.homecloud.example/site/register?appId=102&lang=en_US",
                shadowOf((WebView) phone.get("web_view")).getLastLoadedUrl());
        openSecondLoginScreen();
        phone.tap("textview_signUp");
        phone.top(WebViewActivity.class);
        assertEquals("https://app.homeservice.example/site/register?appId=102&lang=en_US",
                shadowOf((WebView) phone.get("web_view")).getLastLoadedUrl());
    }

    // J4

    @Test
    public void resetPasswordSendsTheMailAndCloses() {
        phone.launch().tap("forget_pass");
        phone.top(ResetPasswordActivity.class);
        phone.type("tfResetEmail", DEMO).tap("forgot_password_resetBtn");
        assertEquals(text(R.string.resetPassword_body), nextToast());
        phone.top(LoginActivity.class);
        // lastRequest gives the parameters of the newest request to that path.
        assertEquals(DEMO, CloudServer.lastRequest("/smart/user/resetpwd").get("username"));
        assertFalse(user("reset_requested").isEmpty());
    }

    @Test
    public void resetPasswordRefusesABadAddressAndShowsEachRefusal() {
        phone.launch().tap("forget_pass");
        // An address without @ fails the local check, so no reset request is sent.
        phone.type("tfResetEmail", "demo.smarthome.example").tap("forgot_password_resetBtn");
        assertEquals(text(R.string.login_email_error), nextToast());
        assertEquals(0, CloudServer.requests("/smart/user/resetpwd"));

        phone.type("tfResetEmail", "nobody@smarthome.example").tap("forgot_password_resetBtn");
        assertEquals(text(R.string.change_password_user_not_found), nextToast());

        phone.type("tfResetEmail", DEMO).tap("forgot_password_resetBtn");
        assertEquals(text(R.string.resetPassword_body), nextToast());
        // A second reset for the same address is refused with the duplicate message, and the
        // screen stays.
        phone.tap("forget_pass").type("tfResetEmail", DEMO).tap("forgot_password_resetBtn");
        assertEquals(text(R.string.reset_password_duplicate), nextToast());
        phone.top(ResetPasswordActivity.class);
    }

    @Test
    public void resetPasswordWithoutAReplyShowsTheFailureAndStays() {
        phone.launch().tap("forget_pass");
        // Stopped after the screen opened, so only the reset request gets no reply.
        CloudServer.stop();
        phone.type("tfResetEmail", DEMO).tap("forgot_password_resetBtn");
        assertEquals(text(R.string.change_password_fail), nextToast());
        phone.top(ResetPasswordActivity.class);
    }

    // J5

    @Test
    public void resendActivationMailFromTheTroubleLink() throws Exception {
        phone.launch().tap("forget_pass").tap("reset_password_troubleText");
        phone.top(ResendEmailActivity.class);
        phone.tap("trouble_shoot_resend_btn").type("custom_resend_dialog_editText", "new@smarthome.example")
                .tap("custom_resend_dialog_btn_yes");
        assertEquals(text(R.string.trouble_shoot_resend_success), nextToast());
        // On success the dialog closes, and the server marks the third user record as mailed once.
        assertNull(phone.find("custom_resend_dialog_editText"));
        assertEquals(1, CloudServer.state().getJSONArray("users").getJSONObject(2).optInt("activation_sent"));

        // The same dialog reports an address the server refuses with the invalid message.
        phone.tap("trouble_shoot_resend_btn").type("custom_resend_dialog_editText", DEMO).tap("custom_resend_dialog_btn_yes");
        assertEquals(text(R.string.trouble_shoot_resend_invalid), nextToast());
    }

    // J6

    @Test
    public void aNewPushTokenIsSentToTheServerAndStored() {
        login(DEMO, "demo1234").waitFor(500);
        // Login already sent the current token, so no separate updateToken call is made.
        String token = SPUtils.getString(phone.app(), "TOKEN");
        assertEquals(token, user("token"));
        assertEquals(0, CloudServer.requests("/smart/user/updateToken"));

        // A stored token that differs from the current one makes the next start send updateToken
        // with the stored value as old_token.
        SPUtils.putString(phone.app(), "TOKEN", "token-of-an-older-install");
        phone.back();
        phone.launch();
        long end = System.currentTimeMillis() + 5000;
        // Polls until the app stores the current token again after the server's reply.
        while (System.currentTimeMillis() < end && !token.equals(SPUtils.getString(phone.app(), "TOKEN"))) {
            phone.waitFor(50);
        }
        assertEquals(token, SPUtils.getString(phone.app(), "TOKEN"));
        assertEquals("token-of-an-older-install", CloudServer.lastRequest("/smart/user/updateToken").get("old_token"));
        assertEquals(token, user("token"));
    }

    @Test
    public void aPushTokenTheServerDidNotGetIsNotStored() {
        login(DEMO, "demo1234").waitFor(500);
        SPUtils.putString(phone.app(), "TOKEN", "token-of-an-older-install");
        // Stopped before the relaunch, so the updateToken request gets no reply.
        CloudServer.stop();
        phone.back();
        phone.launch();
        // the update's callback has run once it logged the (missing) reply or stored a token
        long end = System.currentTimeMillis() + 5000;
        // Stops as soon as the callback either logged or changed the stored token.
        while (System.currentTimeMillis() < end && ShadowLog.getLogsForTag("updateToken").isEmpty()
                && SPUtils.getString(phone.app(), "TOKEN").equals("token-of-an-older-install")) {
            phone.waitFor(50);
        }
        // kept, so that the next start sends the new token again
        assertEquals("token-of-an-older-install", SPUtils.getString(phone.app(), "TOKEN"));
        // The first log line under tag updateToken is the text "null", written for the missing
        // reply.
        assertEquals("null", ShadowLog.getLogsForTag("updateToken").get(0).msg);
        phone.top(MenuActivity.class);
    }

    // J7

    @Test
    public void menuTabsOpenTheirScreens() {
        login(DEMO, "demo1234");
        // Each tab swaps in its fragment; waitUntil then waits for a known item of the sample
        // data.
        assertTrue(shownFragment() instanceof SceneFragment);
        assertTrue(phone.waitUntil("Arrive Home", 3000));
        phone.tap("content_menu_button2_layout");
        assertTrue(shownFragment() instanceof RoomFragment);
        assertTrue(phone.waitUntil("Living Room", 3000));
        phone.tap("content_menu_button3_layout");
        assertTrue(shownFragment() instanceof GridViewFragment);
        assertTrue(phone.waitUntil("Desk Lamp Plug", 3000));
        phone.tap("content_menu_button4_layout");
        assertTrue(shownFragment() instanceof ProfileFragment);
        assertNotNull(phone.find("profile_changeProfile"));
        phone.tap("content_menu_button5_layout");
        assertTrue(shownFragment() instanceof RulesFragment);
        // The selected tab's label takes the activated colour while the others keep the normal
        // one.
        assertEquals(phone.app().getColor(R.color.bottom_btn_text_color_activated),
                ((TextView) phone.get("content_menu_button5_text")).getCurrentTextColor());
        assertEquals(phone.app().getColor(R.color.bottom_btn_text_color),
                ((TextView) phone.get("content_menu_button1_text")).getCurrentTextColor());
        phone.tap("content_menu_button1_layout");
        assertTrue(shownFragment() instanceof SceneFragment);
    }

    @Test
    public void periodicRefreshShowsDevicesSharedWithMeOnTheProfileTab() {
        login(DEMO, "demo1234");
        phone.tap("content_menu_button4_layout");
        // The received-shares count is not shown until a refresh brings in a share.
        assertNull(phone.find("profile_received_count"));
        int before = CloudServer.requests("/smart/share/getShare");
        // Moving the clock 7 s on lets the periodic refresh run and request getShare again.
        later(7000);
        assertTrue(phone.waitUntil("profile_received_count", 3000));
        assertEquals("1", ((TextView) phone.get("profile_received_count")).getText().toString());
        assertTrue(CloudServer.requests("/smart/share/getShare") > before);
    }
}
