package hk.com.quavonex.netzhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.CloudServer;
import standin.Phone;

/** The app on the stand-in phone, against the cloud server stand-in on the sample data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Phone phone;

    @Before
    public void startServer() {
        CloudServer.start();
        phone = new Phone();
    }

    @After
    public void stopServer() {
        CloudServer.stop();
    }

    protected String text(int id) {
        return phone.app().getString(id);
    }

    /** Logs in from the launcher as the sample account and waits for the menu. */
    protected Phone login(String email, String password) {
        phone.launch();
        phone.type("et_username", email).type("et_password", password).tap("btn_login");
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && phone.top() instanceof hk.com.quavonex.netzhome.Activity.LoginActivity
                && phone.toasts().isEmpty()) {
            phone.waitFor(100);
        }
        return phone.waitFor(500);
    }

    /** Lets the phone run until the condition holds, at most the given time. */
    protected boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !condition.call()) {
            phone.waitFor(50);
        }
        return condition.call();
    }

    protected boolean waitFor(Callable<Boolean> condition) throws Exception {
        return waitFor(condition, 8000);
    }

    /** Taps a tab and lets the phone run until the pager has slid its page in. */
    protected void showTab(String tab, String pager) throws Exception {
        phone.tap(tab);
        ViewPager p = (ViewPager) phone.get(pager);
        assertTrue(waitFor(() -> p.getScrollX() == p.getCurrentItem() * p.getWidth()));
    }

    /** A request of the account's other phone to the cloud (form fields after the user id). */
    protected static void otherPhone(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://app.smarthome.example" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("userId=10200000101&" + form).getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            assertEquals("200", new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("resCode"));
        }
    }

    /** The entry of the list whose key has this value, or null. */
    protected static JSONObject byId(JSONArray list, String key, String value) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString(key).equals(value)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** The cloud server stand-in's device, or null. */
    protected static JSONObject device(String id) throws Exception {
        return byId(CloudServer.state().getJSONArray("devices"), "id", id);
    }
}
