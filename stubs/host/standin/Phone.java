/*
 * Stand-in for the phone that hosts the app: Android's activity manager, touch screen, keyboard,
 * back key, picture gallery and display, as far as the app's jobs need them under Robolectric.
 * It starts activities the way the system would (the launcher intent resolved from the manifest,
 * explicit intents, results back to the caller, finish and task flags), lets the main looper run
 * with the clock following real time, draws its windows a frame at a time as the display does,
 * taps and types on the views on screen, and prints or draws what the screen shows. Used by the
 * start command (Start) and by the tests.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class Phone {
    /** The activity stack of the app's task, bottom first. */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    /** Intents that left the app (gallery, browser, settings): the last one waits for pick(). */
    public final List<Intent> outside = new ArrayList<>();
    private int pickRequestCode = -1;
    private int toastsSeen;
    /** One frame of the display, every FRAME ms of the phone's clock. */
    private static final long FRAME = 16;
    private Bitmap display;

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Taps the app's icon: the MAIN/LAUNCHER activity that the manifest declares. */
    public Phone launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(intent, -1);
        settle();
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity a = top();
        if (!type.isInstance(a)) {
            throw new AssertionError("on screen: " + (a == null ? "nothing" : a.getClass().getSimpleName()) + ", not " + type.getSimpleName());
        }
        return (T) a;
    }

    private void start(Intent intent, int requestCode) {
        int flags = intent.getFlags();
        String target = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            while (!stack.isEmpty()) {
                pop(false);
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass().getName().equals(target)) {
                    while (stack.size() > i) {
                        pop(false);
                    }
                    break;
                }
            }
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(target).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        requestCodes.add(requestCode);
        controller.setup();
    }

    private void pop(boolean deliver) {
        int i = stack.size() - 1;
        ActivityController<? extends Activity> c = stack.remove(i);
        int requestCode = requestCodes.remove(i);
        Activity gone = c.get();
        c.pause().stop().destroy();
        if (deliver && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            if (requestCode >= 0) {
                ShadowActivity shadow = shadowOf(gone);
                shadowOf(below.get()).callOnActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
            below.restart().resume().topActivityResumed(true);
        }
    }

    /**
     * Runs what is due on the main looper and what the app asked of the system, a frame drawn after
     * each round, until calm (an animation that the frames keep going does not count: it goes on
     * while time passes, see waitFor).
     */
    public Phone settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME));
            boolean changed = false;
            ShadowActivity.IntentForResult next;
            Activity from = top();
            while (from != null && (next = shadowOf(from).getNextStartedActivityForResult()) != null) {
                Intent intent = next.intent;
                if (intent.getComponent() == null) {
                    ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
                    if (info != null && info.activityInfo != null && app().getPackageName().equals(info.activityInfo.packageName)) {
                        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                    }
                }
                if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app().getPackageName())) {
                    outside.add(intent);
                    pickRequestCode = next.requestCode;
                    System.out.println("[phone] leaves the app: " + intent);
                    continue;
                }
                start(intent, next.requestCode);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    if (i == stack.size() - 1) {
                        pop(true);
                    } else {
                        stack.remove(i).pause().stop().destroy();
                        requestCodes.remove(i);
                    }
                    changed = true;
                }
            }
            boolean calm = !changed && shadowOf(Looper.getMainLooper()).isIdle();
            draw();
            if (calm) {
                return this;
            }
        }
        return this;
    }

    /**
     * Lets this much time pass on the phone's clock (timers fire, the screen is drawn), never ahead
     * of real time, so that network replies arrive as they would.
     */
    public Phone waitFor(long millis) {
        long clock = SystemClock.uptimeMillis();
        long real = System.currentTimeMillis();
        while (SystemClock.uptimeMillis() < clock + millis) {
            long ahead = SystemClock.uptimeMillis() + FRAME - clock - (System.currentTimeMillis() - real);
            if (ahead > 0) {
                try {
                    Thread.sleep(ahead);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return this;
                }
            }
            settle();
        }
        return this;
    }

    /**
     * The display: a frame of every window on screen. A pager moves, and a list lets go of a
     * dropped row, only when drawn.
     */
    private void draw() {
        for (View root : windows()) {
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                if (display == null || display.getWidth() < root.getWidth() || display.getHeight() < root.getHeight()) {
                    display = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                }
                root.draw(new Canvas(display));
            }
        }
    }

    /** Waits until the screen shows the text (or the id), at most the given time. */
    public boolean waitUntil(String key, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (find(key) != null) {
                return true;
            }
            waitFor(50);
        }
        return find(key) != null;
    }

    /** The root views of the windows on screen, bottom first (activity, dialogs, popups). */
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        List<View> all = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View v : all) {
            if (v.isShown() || v.getVisibility() == View.VISIBLE) {
                roots.add(v);
            }
        }
        Activity top = top();
        List<View> out = new ArrayList<>();
        for (View v : roots) {
            // Windows of activities below the top one are not on screen; the activity's own
            // window lies under its dialogs and popups.
            Activity owner = owner(v);
            if (top != null && v == top.getWindow().getDecorView()) {
                out.add(0, v);
            } else if (owner == null || owner == top) {
                out.add(v);
            }
        }
        return out;
    }

    private Activity owner(View root) {
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getWindow() != null && c.get().getWindow().getDecorView() == root) {
                return c.get();
            }
        }
        android.content.Context ctx = root.getContext();
        while (ctx instanceof android.content.ContextWrapper) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            ctx = ((android.content.ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    /** A view on screen by id name (e.g. "btn_login") or by its exact text; the top window first. */
    public View find(String key) {
        List<View> roots = windows();
        int id = app().getResources().getIdentifier(key, "id", app().getPackageName());
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), key, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View find(View v, String key, int id) {
        if (!v.isShown()) {
            return null;
        }
        if ((id != 0 && v.getId() == id) || (v instanceof TextView && key.contentEquals(((TextView) v).getText()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = find(g.getChildAt(i), key, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public View get(String key) {
        View v = find(key);
        if (v == null) {
            throw new AssertionError("not on screen: " + key + "\n" + screen());
        }
        return v;
    }

    /** A finger on the view's centre, through the window's own touch dispatch. */
    public Phone tap(String key) {
        return touch(get(key), 0);
    }

    public Phone longPress(String key) {
        return touch(get(key), 1000);
    }

    public Phone tap(View v) {
        return touch(v, 0);
    }

    private Phone touch(View v, long holdMillis) {
        Rect r = new Rect();
        if (!v.getGlobalVisibleRect(r)) {
            v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
            settle();
            v.getGlobalVisibleRect(r);
        }
        View root = v.getRootView();
        long down = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0);
        root.dispatchTouchEvent(e);
        e.recycle();
        if (holdMillis > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        }
        long up = SystemClock.uptimeMillis();
        e = MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0);
        root.dispatchTouchEvent(e);
        e.recycle();
        return settle();
    }

    /** A finger drawn across the view from one fraction of its width to another. */
    public Phone swipe(String key, float fromX, float toX) {
        View v = get(key);
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        View root = v.getRootView();
        long down = SystemClock.uptimeMillis();
        float y = r.exactCenterY();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, r.left + r.width() * fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            float x = r.left + r.width() * (fromX + (toX - fromX) * i / 10f);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, r.left + r.width() * toX, y, 0));
        return settle();
    }

    /** The n-th view (0 = first in screen order) with this id name or exact text, in the top window that has one. */
    public View nth(String key, int n) {
        List<View> roots = windows();
        int id = app().getResources().getIdentifier(key, "id", app().getPackageName());
        for (int i = roots.size() - 1; i >= 0; i--) {
            List<View> found = new ArrayList<>();
            collect(roots.get(i), key, id, found);
            if (n < found.size()) {
                return found.get(n);
            }
        }
        throw new AssertionError("not on screen: " + key + " #" + n + "\n" + screen());
    }

    private void collect(View v, String key, int id, List<View> out) {
        if (!v.isShown()) {
            return;
        }
        if ((id != 0 && v.getId() == id) || (v instanceof TextView && key.contentEquals(((TextView) v).getText()))) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), key, id, out);
            }
        }
    }

    /**
     * A finger put down on the view's centre (e.g. a drag handle), moved by dx, dy pixels, lifted.
     * Keep the dragged row inside its list: past the list's edge the list's auto-scroll repeats
     * every frame, and under Robolectric's simulated frames that never ends.
     */
    public Phone drag(String key, float dx, float dy) {
        return drag(get(key), dx, dy);
    }

    public Phone drag(View v, float dx, float dy) {
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        return move(v.getRootView(), r.exactCenterX(), r.exactCenterY(), dx, dy);
    }

    /** The same, with the finger put down at x, y from the view's top left (e.g. on a ring). */
    public Phone drag(View v, float x, float y, float dx, float dy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return move(v.getRootView(), at[0] + x, at[1] + y, dx, dy);
    }

    private Phone move(View root, float x, float y, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 20f, y + dy * i / 20f, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Frames while the dropped row settles (until then a touch on that place would pick it up again).
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            draw();
        }
        return settle();
    }

    /** The keyboard: replaces the text of the field. */
    public Phone type(String key, String text) {
        View v = get(key);
        v.requestFocus();
        ((EditText) v).setText(text);
        return settle();
    }

    /** The back key, to the top window. */
    public Phone back() {
        List<View> roots = windows();
        View root = roots.isEmpty() ? null : roots.get(roots.size() - 1);
        Activity top = top();
        if (root != null && owner(root) == top && top != null && top.getWindow().getDecorView() == root) {
            top.onBackPressed();
        } else if (root != null) {
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        return settle();
    }

    /** The gallery: answers the last picture request that left the app with this file. */
    public Phone pick(File picture) {
        Intent data = new Intent().setData(Uri.fromFile(picture));
        shadowOf(top()).callOnActivityResult(pickRequestCode, Activity.RESULT_OK, data);
        return settle();
    }

    /**
     * The phone's Wi-Fi: joins the network with this name (its access point's BSSID made from the
     * name), or leaves Wi-Fi with null. Tells the app with the system's sticky network broadcast.
     */
    public Phone wifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        NetworkInfo.DetailedState state = ssid == null ? NetworkInfo.DetailedState.DISCONNECTED : NetworkInfo.DetailedState.CONNECTED;
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID(String.format("02:00:00:%02x:%02x:%02x", ssid.hashCode() >> 16 & 0xff, ssid.hashCode() >> 8 & 0xff, ssid.hashCode() & 0xff));
            shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        }
        NetworkInfo network = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, ssid != null);
        shadowOf((WifiManager) app().getSystemService(android.content.Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        app().sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        return settle();
    }

    /** The system's permission dialog: "Allow" for what the top activity asked last. */
    public Phone allow() {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        return settle();
    }

    /**
     * The camera: the QR code with this text comes into the scanner on screen (a zxing
     * DecoratedBarcodeView), which reports it the way its decoder thread does.
     */
    public Phone scan(String text) {
        View v = null;
        for (View root : windows()) {
            v = v != null ? v : scanner(root);
        }
        if (v == null) {
            throw new AssertionError("no scanner on screen\n" + screen());
        }
        Handler results = ReflectionHelpers.getField(((DecoratedBarcodeView) v).getBarcodeView(), "resultHandler");
        Message.obtain(results, com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
        return settle();
    }

    private View scanner(View v) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof DecoratedBarcodeView) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = scanner(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Toasts shown since the last call. */
    public List<String> toasts() {
        List<String> out = new ArrayList<>();
        List<Toast> shown = shadowOf(app()).getShownToasts();
        for (int i = toastsSeen; i < shown.size(); i++) {
            Object text = ReflectionHelpers.getField(shadowOf(shown.get(i)), "text");
            View v = shown.get(i).getView();
            out.add(text != null ? text.toString() : v instanceof TextView ? ((TextView) v).getText().toString() : "");
        }
        toastsSeen = shown.size();
        return out;
    }

    public String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public Dialog dialog() {
        Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** What the screen shows: each window's views with text or an id, top window last. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity top = top();
        sb.append("== ").append(top == null ? "(no activity)" : top.getClass().getSimpleName()).append('\n');
        for (View root : windows()) {
            sb.append("-- window ").append(root.getClass().getSimpleName()).append('\n');
            dump(root, sb, 1);
        }
        for (String t : toasts()) {
            sb.append("-- toast: ").append(t).append('\n');
        }
        return sb.toString();
    }

    private void dump(View v, StringBuilder sb, int depth) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        String name = "";
        if (v.getId() != View.NO_ID) {
            try {
                name = v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                name = "";
            }
        }
        String text = null;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() == 0 && v instanceof EditText && ((EditText) v).getHint() != null) {
                text = "(" + ((EditText) v).getHint() + ")";
            } else {
                text = t.toString();
            }
        }
        if ((text != null && !text.isEmpty()) || (!name.isEmpty() && (v.isClickable() || !(v instanceof ViewGroup)))) {
            for (int i = 0; i < depth; i++) {
                sb.append("  ");
            }
            sb.append(v.getClass().getSimpleName());
            if (!name.isEmpty()) {
                sb.append(" #").append(name);
            }
            if (text != null) {
                sb.append(" \"").append(text.replace('\n', ' ')).append('"');
            }
            if (v instanceof Checkable) {
                sb.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
            }
            if (!v.isEnabled()) {
                sb.append(" (disabled)");
            }
            sb.append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), sb, depth + 1);
            }
        }
    }

    /** The display: draws every window on screen into one PNG. */
    public File shot(File file) throws IOException {
        int width = app().getResources().getDisplayMetrics().widthPixels;
        int height = app().getResources().getDisplayMetrics().heightPixels;
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        for (View root : windows()) {
            if (root.getWidth() == 0) {
                root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, width, height);
            }
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            if (root.getWidth() < width && root.getHeight() < height && at[0] == 0 && at[1] == 0) {
                // Dialog windows: centred, as the window manager places them.
                canvas.translate((width - root.getWidth()) / 2f, (height - root.getHeight()) / 2f);
            } else {
                canvas.translate(at[0], at[1]);
            }
            root.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
