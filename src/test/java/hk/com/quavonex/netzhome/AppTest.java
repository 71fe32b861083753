package hk.com.quavonex.netzhome;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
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

    /** Draws the screen for a second of frames, as the display does: pagers finish their scroll. */
    protected void frame() {
        for (int i = 0; i < 20; i++) {
            for (View root : phone.windows()) {
                if (root.getWidth() > 0) {
                    root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        phone.settle();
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
