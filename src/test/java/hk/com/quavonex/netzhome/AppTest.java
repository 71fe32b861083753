package hk.com.quavonex.netzhome;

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
}
