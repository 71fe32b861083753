package hk.com.quavonex.netzhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import hk.com.quavonex.netzhome.Activity.LoginActivity;
import hk.com.quavonex.netzhome.Activity.MenuActivity;
import hk.com.quavonex.netzhome.utils.SPUtils;
import org.junit.Test;
import standin.CloudServer;

public class LoginTest extends AppTest {
    @Test
    public void launcherOpensLoginAndAnEmptyEmailSendsNothing() {
        phone.launch();
        phone.top(LoginActivity.class);
        assertTrue(phone.get("et_username") instanceof EditText);
        assertTrue(phone.get("et_password") instanceof EditText);
        // The email field is left empty, so the screen must refuse before any network call; the
        // 300 ms wait only lets the toast be posted.
        phone.type("et_password", "demo1234").tap("btn_login").waitFor(300);
        assertEquals(text(R.string.login_email_error), phone.lastToast());
        // Zero login requests proves the empty-email check runs on the phone and never reaches the
        // server.
        assertEquals(0, CloudServer.requests("/smart/user/login"));
    }

    @Test
    public void rightPasswordOpensTheMenuAndStoresTheSession() throws Exception {
        login("demo@smarthome.example", "demo1234");
        phone.top(MenuActivity.class);
        // The session saved under PW_SESSION must equal the one the server holds for its first
        // user, which is the demo account here.
        assertEquals(CloudServer.state().getJSONArray("users").getJSONObject(0).getString("pw_session"),
                SPUtils.getString(phone.app(), "PW_SESSION"));
        assertEquals("demo@smarthome.example", SPUtils.getString(phone.app(), "USERNAME"));
    }

    @Test
    public void wrongPasswordAndInactiveAccountAreRefused() {
        login("demo@smarthome.example", "wrong");
        phone.top(LoginActivity.class);
        assertEquals(text(R.string.login_fail), phone.lastToast());
        // The second account has the right password but is not activated; the longer 2000 ms wait
        // covers the server round trip before its own message is read.
        phone.type("et_username", "new@smarthome.example").type("et_password", "new12345").tap("btn_login").waitFor(2000);
        assertEquals(text(R.string.login_account_not_activated), phone.lastToast());
        // USERID is still the empty string after both refusals, so a refused login saves no user
        // id.
        assertEquals("", SPUtils.getString(phone.app(), "USERID"));
    }
}
