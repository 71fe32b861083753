/*
 * The start command's host (see README): starts the cloud server stand-in, opens the app from its launcher icon on the stand-in
 * phone under Robolectric, prints what the screen shows and draws it to target/screen.png, then
 * takes the user's fingers as lines on standard input:
 *   tap <id or text> | long <id or text> | type <id> <text> | swipe <id> | back
 *   wait <seconds> (that much time passes on the app's clock, the screen drawn as a display does)
 *   drag <id or text> <dx> <dy> [n] [x y] (finger down on it, or on its n-th match on screen, at
 *   its centre or at x, y pixels from its top left, moved by dx, dy pixels, lifted)
 *   tapn <n> <id or text> (taps its n-th match on screen, 1 = first)
 *   wifi <network name> (the phone joins it; "wifi" alone leaves Wi-Fi) | allow (the permission
 *   dialog's "Allow") | scan <text> (a QR code held to the camera)
 *   pick <picture file> | shot [png file] | screen | launch (the app's icon again) | quit
 * It is run by start.sh, not by the test run.
 */
package standin;

import android.view.View;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static final File SHOT = new File(System.getProperty("start.shot", "target/screen.png"));

    @Test
    public void run() throws Exception {
        CloudServer.start();
        Phone phone = new Phone().launch().waitFor(1500);
        System.out.print(phone.screen());
        System.out.println("[phone] screen drawn to " + phone.shot(SHOT));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] w = line.trim().split(" ", 2);
            String rest = w.length > 1 ? w[1] : "";
            try {
                switch (w[0]) {
                    case "tap": phone.tap(rest); break;
                    case "long": phone.longPress(rest); break;
                    case "type": {
                        String[] t = rest.split(" ", 2);
                        phone.type(t[0], t.length > 1 ? t[1] : "");
                        break;
                    }
                    case "swipe": phone.swipe(rest, 0.9f, 0.1f); break;
                    case "drag": {
                        String[] d = rest.split(" ");
                        View v = d.length % 2 == 0 ? phone.nth(d[0], Integer.parseInt(d[3]) - 1) : phone.get(d[0]);
                        if (d.length > 4) {
                            phone.drag(v, Float.parseFloat(d[d.length - 2]), Float.parseFloat(d[d.length - 1]), Float.parseFloat(d[1]), Float.parseFloat(d[2]));
                        } else {
                            phone.drag(v, Float.parseFloat(d[1]), Float.parseFloat(d[2]));
                        }
                        break;
                    }
                    case "tapn": {
                        String[] t = rest.split(" ", 2);
                        phone.tap(phone.nth(t[1], Integer.parseInt(t[0]) - 1));
                        break;
                    }
                    case "back": phone.back(); break;
                    case "wifi": phone.wifi(rest.isEmpty() ? null : rest); break;
                    case "allow": phone.allow(); break;
                    case "scan": phone.scan(rest); break;
                    case "launch": phone.launch(); break;
                    case "wait": phone.waitFor((long) (Double.parseDouble(rest) * 1000)); break;
                    case "pick": phone.pick(new File(rest)); break;
                    case "shot":
                        System.out.println("[phone] screen drawn to " + phone.shot(rest.isEmpty() ? SHOT : new File(rest)));
                        continue;
                    case "screen": break;
                    case "": continue;
                    default: System.out.println("[phone] unknown: " + line); continue;
                }
                phone.waitFor(300);
            } catch (Throwable e) {
                System.out.println("[phone] " + e);
            }
            System.out.print(phone.screen());
        }
        System.out.println("[phone] screen drawn to " + phone.shot(SHOT));
        CloudServer.stop();
    }
}
