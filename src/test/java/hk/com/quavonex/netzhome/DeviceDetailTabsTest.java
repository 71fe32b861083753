/*
 * Opens the detail screen of a number of devices and checks both what each tab shows and what
 * CloudServer.state() holds after the user acts. open logs in, opens the Devices grid (on a given
 * tab) and taps the tile. loaded then waits for the detail screen and its first poll, and page()
 * gives the view of the pager's current fragment. Touches are built by hand: ring presses a round
 * control at a clock position, dragArc moves along the temperature arc, and finger sends the
 * motion events to the root view. timers, alerts and device read the server's JSON, and tests that
 * need another data set restart the server with that file.
 */
package hk.com.quavonex.netzhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.androidquery.callback.AjaxCallback;
import hk.com.quavonex.netzhome.Activity.DeviceDetailActivity;
import hk.com.quavonex.netzhome.Activity.SocketPlotActivity;
import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import standin.CloudServer;

/** The device detail's tabs: scheduler, timer editor, history, temperature, light colour, power plot. */
public class DeviceDetailTabsTest extends AppTest {
    /**
     * This data set holds devices the default one lacks: Spare Plug, Back Door, Loft Thermometer
     * and Power Strip.
     */
    static final File DATA = new File("src/test/resources/data/device-tabs.json");

    @Test
    public void schedulerShowsTheDeviceClockAndSwitchesDstAndATimer() throws Exception {
        // A null tab keeps the grid on the tab it opens on.
        open(null, "Desk Lamp Plug");
        assertTrue(phone.waitUntil("dst_time", 5000));
        TextView clock = (TextView) phone.get("dst_time");
        // The assertion message shows the clock's text when the check fails. The check passes once
        // the shown time is one of the last four seconds at GMT+8.
        assertTrue(clock.getText() + " is not the time at GMT+8", waitFor(() -> isTimeIn(clock.getText().toString(), "GMT+8")));

        // Turning DST on must mark the button activated, set "dst" on the server device and move
        // the clock to GMT+9, one hour ahead.
        phone.tap("dst_button");
        assertTrue(waitFor(() -> phone.get("dst_button").isActivated()));
        assertTrue(device("101021100000A01").getBoolean("dst"));
        assertTrue(clock.getText() + " is not the summer time", waitFor(() -> isTimeIn(clock.getText().toString(), "GMT+9")));

        // the second timer (every day, 18:30-23:00) switched off
        View row = ((ListView) phone.get("timer_listView")).getChildAt(1);
        // Only the switch inside the second row is tapped. The first timer's stored string must
        // stay as it was.
        phone.tap(row.findViewById(R.id.btnSwitch));
        assertTrue(waitFor(() -> timers("101021100000A01").getString(1).equals("017F121E1700")));
        assertEquals("00BE0700081E", timers("101021100000A01").getString(0));
    }

    @Test
    public void schedulerClockKeepsAHalfHourTimeZone() throws Exception {
        CloudServer.start(DATA);
        open(null, "Spare Plug"); // its time zone is 5.5
        assertTrue(phone.waitUntil("dst_time", 5000));
        TextView clock = (TextView) phone.get("dst_time");
        // A half-hour zone is checked with Java's "GMT+5:30" zone id.
        assertTrue(clock.getText() + " is not the time at GMT+5:30", waitFor(() -> isTimeIn(clock.getText().toString(), "GMT+5:30")));
    }

    @Test
    public void schedulerWithoutATimeZoneReplyMasksTheTimerList() throws Exception {
        open("tab_bar_sensor", "Living Room Thermometer"); // its scheduler, the last page, is made when shown
        // Stopping the server before the scheduler page is shown leaves its time-zone request
        // unanswered. The list is then disabled and drawn at less than half opacity.
        CloudServer.stop();
        showTab("cursor_text3", "device_detail_pager");
        ListView list = page().findViewById(R.id.timer_listView);
        assertTrue(waitFor(() -> !list.isEnabled() && list.getAlpha() < 0.5f));
    }

    @Test
    public void timerEditorSetsStartEndAndDaysAndTheListShowsThem() throws Exception {
        open(null, "Desk Lamp Plug");
        // Tapping a timer's row text opens the editor on that timer, with start hour "07".
        phone.tap("7:00 AM - 8:30 AM");
        View picker = phone.get("time_picker");
        assertEquals("07", text("start_hour"));
        ring(picker, 9 / 12f);   // start hour 9 (AM, as it was)
        ring(picker, 15 / 60f);  // start minute 15
        ring(picker, 11 / 12f);  // end hour 11 ...
        phone.tap("button_PM");  // ... PM
        ring(picker, 45 / 60f);  // end minute 45
        assertEquals("09:15 AM", text("start_hour") + ":" + text("start_minute") + " " + text("start_AMPM"));
        assertEquals("11:45 PM", text("end_hour") + ":" + text("end_minute") + " " + text("end_AMPM"));
        // The first OK leaves the time picker. "Sat" is then toggled among the days, and the
        // second OK saves.
        phone.tap("button_ok").tap("Sat").tap("button_ok");

        assertTrue(waitFor(() -> timers("101021100000A01").getString(0).equals("00FE090F172D")));
        // The list shows hours without a leading zero ("9:15 AM"), while the editor shows "09".
        assertTrue(phone.waitUntil("9:15 AM - 11:45 PM", 9000));
        assertEquals(null, phone.find("time_picker"));
    }

    @Test
    public void historyListsTheEventsByDay() throws Exception {
        CloudServer.start(DATA);
        open("tab_bar_sensor", "Back Door");
        assertTrue(phone.waitUntil("history_listitem_status", 5000));
        View page = page();
        // The adapter holds 9 items. Only the first three rows are compared below.
        assertEquals(9, ((android.support.v7.widget.RecyclerView) page.findViewById(R.id.deviceHistory_recyclerView)).getAdapter().getItemCount());
        SimpleDateFormat day = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        SimpleDateFormat time = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
        // newest first: opened and closed on one day, opened the day before
        String open = text(R.string.history_open), close = text(R.string.history_close);
        // Each row lists its header (null when hidden), its status and its time. The first two
        // readings are 10,800 s (3 h) apart and share one header. The third is 100,800 s (28 h)
        // before the first and gets its own header.
        String[][] rows = {{day.format(at(1709650800)), close, time.format(at(1709650800))},
                {null, open, time.format(at(1709640000))},
                {day.format(at(1709550000)), open, time.format(at(1709550000))}};
        android.support.v7.widget.RecyclerView list = page.findViewById(R.id.deviceHistory_recyclerView);
        for (int i = 0; i < rows.length; i++) {
            View row = list.getChildAt(i);
            TextView header = row.findViewById(R.id.history_listitem_group_date);
            // A hidden header counts as null, so a row without its own date header compares with
            // null.
            assertEquals(rows[i][0], header.isShown() ? header.getText().toString() : null);
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.history_listitem_status)).getText().toString());
            assertEquals(rows[i][2], ((TextView) row.findViewById(R.id.history_listitem_date)).getText().toString());
        }
    }

    @Test
    public void temperatureTabsShowTheReadingsAndTheArcChangesTheBounds() throws Exception {
        open("tab_bar_sensor", "Living Room Thermometer");
        // The waits are for the reading text, which shows the page has its data. The bounds start
        // at 15 and 30 ℃.
        assertTrue(phone.waitUntil("22˚C", 5000));
        assertEquals("15 ℃", in(page(), R.id.lower_bond).getText().toString());
        assertEquals("30 ℃", in(page(), R.id.upper_bond).getText().toString());

        // edit_Temp turns editing on, which enables the arc.
        phone.tap(page().findViewById(R.id.edit_Temp));
        View arc = page().findViewById(R.id.temp_DualSeekArc);
        assertTrue(arc.isEnabled());
        // dragArc moves the thumb along the arc's 0..120 scale.
        dragArc(arc, 70, 80); // the upper bound, 30 ℃ to 40 ℃
        assertEquals("40 ℃", in(page(), R.id.upper_bond).getText().toString());
        // The server keeps each bound as ℃ + 40: 40 ℃ is stored as 80 and the unchanged 15 ℃ as
        // 55. Both bounds are sent, and the lower one goes last.
        assertTrue(waitFor(() -> alerts("5006").getInt("F_INTERNAL_TRIGGER_ABOVE") == 80
                && CloudServer.lastRequest("/smart/device/set_user_dependent_data").get("key").equals("F_INTERNAL_TRIGGER_BELOW")));
        assertEquals(55, alerts("5006").getInt("F_INTERNAL_TRIGGER_BELOW"));

        // The first page shows its own reading (6˚C) and its own bounds (0 and 35 ℃).
        showTab("cursor_text1", "device_detail_pager");
        assertEquals("6˚C", in(page(), R.id.temp).getText().toString());
        assertEquals("0 ℃", in(page(), R.id.lower_bond).getText().toString());
        assertEquals("35 ℃", in(page(), R.id.upper_bond).getText().toString());
    }

    @Test
    public void lightColourIsSetFromTheRingAndThePresets() throws Exception {
        open("tab_bar_light", "Ceiling Light");
        View ring = phone.get("fragment_light_color_seekArc");
        // Only the light's device is sent in the multi-device-control request, as user_device_id
        // 5003.
        ring(ring, 1 / 3f); // green on the hue wheel
        assertTrue(waitFor(() -> device("101022200000B01").getString("color").equals("02000056CE00002B670000")));
        assertEquals("5003", CloudServer.lastRequest("/smart/device/multi-device-control").get("userdevice_ids"));

        phone.tap("preset_color_button1"); // #FF0CA8
        assertTrue(waitFor(() -> device("101022200000B01").getString("color").equals("0256CE041539302B670000")));
    }

    @Test
    public void powerPlotHandsEveryReadingToThePage() throws Exception {
        // button_bottom opens the power plot screen. It must load graph.htm and show no no-data
        // view.
        open(null, "Heater Socket");
        phone.tap("button_bottom");
        phone.top(SocketPlotActivity.class);
        WebView web = (WebView) phone.get("socket_plot_webview");
        assertTrue(waitFor(() -> "file:///android_asset/graph.htm".equals(shadowOf(web).getLastLoadedUrl())));
        assertEquals(null, phone.find("socket_plot_noData"));
        // The page data is CRLF-separated lines: a header "Date,<power consumption>", then one
        // line per stored reading.
        String[] lines = pageData(web).split("\r\n");
        JSONArray readings = device("101021100000A02").getJSONArray("readings");
        assertEquals("Date," + text(R.string.power_consumption), lines[0]);
        assertEquals(readings.length() + 1, lines.length);
        for (int i = 0; i < readings.length(); i++) {
            long t = readings.getJSONArray(i).getLong(0);
            // Each reading is multiplied by 11.0 and shown with two decimals in the default
            // locale; for example, 100 becomes 1100.00. The timestamp is in seconds and is printed
            // through Date.toString.
            String watts = String.format(Locale.getDefault(), "%.2f", readings.getJSONArray(i).getInt(1) * 11.0);
            assertEquals(new Date(t * 1000) + "," + watts, lines[i + 1]);
        }
        String kilowatt = lines[lines.length - 2]; // the heater's 100 (1100 W): no thousands separator
        // Either decimal separator is accepted because the number is formatted in the default
        // locale.
        assertTrue(kilowatt, kilowatt.endsWith(",1100.00") || kilowatt.endsWith(",1100,00"));
    }

    @Test
    public void aStripOfFourSocketsListsTheTimersOfItsFirstSocket() throws Exception {
        CloudServer.start(DATA);
        open(null, "Power Strip");
        // A strip's detail shows the timers of its first socket, so that socket's first timer row
        // appears.
        assertTrue(phone.waitUntil("7:00 AM - 8:30 AM", 5000));
    }

    @Test
    public void timerEditorCancelSendsNothingAndAClearedEndIsSavedUnset() throws Exception {
        open(null, "Desk Lamp Plug");
        // Cancel closes the editor. The single settimers request counted later shows that the
        // cancel sent nothing.
        phone.tap("6:30 PM - 11:00 PM").tap("button_cancel");
        assertEquals(null, phone.find("time_picker"));
        // to_clear empties the end time, shown as "--:--". The saved timer and the list row then
        // show the end as unset.
        phone.tap("6:30 PM - 11:00 PM").tap("end_hour").tap("to_clear");
        assertEquals("--:--", text("end_hour") + ":" + text("end_minute"));
        phone.tap("button_ok").tap("button_ok");
        assertTrue(waitFor(() -> timers("101021100000A01").getString(1).equals("01FF121EFFFF")));
        assertEquals(1, CloudServer.requests("/smart/device/settimers"));
        assertTrue(phone.waitUntil("6:30 PM - --:--", 9000));
    }

    @Test
    public void lightAndSensorTimersAreSavedThroughTheirOwnRequests() throws Exception {
        open("tab_bar_light", "Ceiling Light");
        showTab("cursor_text1", "device_detail_pager");
        // Light timers are saved in the server device's plugs[0].TIMERS, as they are for plugs.
        phone.tap("6:00 PM - 11:00 PM").tap("button_ok").tap("Sun").tap("button_ok"); // every day but Sunday
        assertTrue(waitFor(() -> timers("101022200000B01").getString(0).equals("00FE12001700")));

        phone.back();
        // For the sensor, the timer is checked through the start of the device's "not_in_alert"
        // string.
        showTab("tab_bar_sensor", "grid_viewPager");
        phone.tap("Front Door Sensor");
        loaded("Front Door Sensor");
        showTab("cursor_text1", "device_detail_pager");
        assertTrue(phone.waitUntil("9:00 AM - 5:00 PM", 5000));
        View row = ((ListView) page().findViewById(R.id.timer_listView)).getChildAt(0);
        phone.tap(row.findViewById(R.id.btnSwitch)); // weekdays 9-17 switched off
        assertTrue(waitFor(() -> device("101020600000C01").getString("not_in_alert").startsWith("003E09001100,")));
    }

    @Test
    public void aPlugTimerThatCannotBeSavedTellsSo() throws Exception {
        open(null, "Desk Lamp Plug");
        // The first OK leaves the time picker. The server is stopped before the second OK, so the
        // save fails and the setFail toast appears.
        phone.tap("6:30 PM - 11:00 PM").tap("button_ok");
        CloudServer.stop();
        phone.tap("button_ok");
        assertTrue(waitFor(() -> text(R.string.setFail).equals(phone.lastToast())));
    }

    @Test
    public void aLightTimerThatCannotBeSavedTellsSo() throws Exception {
        open("tab_bar_light", "Ceiling Light");
        showTab("cursor_text1", "device_detail_pager");
        phone.tap("6:00 PM - 11:00 PM").tap("button_ok");
        CloudServer.stop();
        phone.tap("button_ok");
        assertTrue(waitFor(() -> text(R.string.setFail).equals(phone.lastToast())));
    }

    @Test
    public void aLightTimerChangedInTheEditorShowsItsNewTimeInTheList() throws Exception {
        open("tab_bar_light", "Ceiling Light");
        showTab("cursor_text1", "device_detail_pager");
        // Switching to AM in the editor turns the start from 6 PM to 6 AM, and the list must show
        // the new start time.
        phone.tap("6:00 PM - 11:00 PM").tap("button_AM").tap("button_ok").tap("button_ok");
        assertTrue(phone.waitUntil("6:00 AM - 11:00 PM", 9000));
    }

    @Test
    public void temperatureWithoutAReadingShowsNaAndEditingLastsUntilEnded() throws Exception {
        CloudServer.start(DATA);
        open("tab_bar_sensor", "Loft Thermometer");
        // A thermometer without a reading shows "N/A", yet editing still enables the arc.
        assertTrue(phone.waitUntil("N/A", 5000));
        phone.tap(page().findViewById(R.id.edit_Temp));
        View arc = page().findViewById(R.id.temp_DualSeekArc);
        assertTrue(arc.isEnabled());
        // the device is polled every 7 s and the bounds every 15 s while the user edits
        for (int i = 0; i < 4; i++) {
            // Four steps of 5 s advance the main looper 20 s, past several 7 s device polls and a
            // 15 s bounds refresh. Editing stays on until edit_Temp is tapped again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            phone.waitFor(200);
        }
        assertTrue(arc.isEnabled());
        phone.tap(page().findViewById(R.id.edit_Temp));
        assertFalse(arc.isEnabled());
    }

    @Test
    public void powerPlotTellsWhenThereIsNoData() throws Exception {
        CloudServer.start(DATA);
        open(null, "Spare Plug");
        phone.tap("button_bottom");
        // The no-data view appears, and graph.htm is still the page that was loaded.
        assertTrue(phone.waitUntil("socket_plot_noData", 5000));
        assertEquals("file:///android_asset/graph.htm", shadowOf((WebView) phone.get("socket_plot_webview")).getLastLoadedUrl());
    }

    @Test
    public void timerRowsScrolledIntoViewSwitchAndEditTheirOwnTimer() throws Exception {
        // timers.json gives the Timer Plug and the Porch Light at least twelve timers, each an
        // hour long, so the last ones are only shown after scrolling.
        CloudServer.start(new File("src/test/resources/data/timers.json"));
        open(null, "Timer Plug");
        assertTrue(phone.waitUntil("12:00 AM - 1:00 AM", 5000));
        scrollTimers();
        View row = row("11:00 AM - 12:00 PM");
        phone.tap(row.findViewById(R.id.btnSwitch)); // the twelfth timer switched off
        // The switch shows the cross at once. The server must then change entry 11 only, leaving
        // entries 0 and 1 as they were.
        assertEquals(R.drawable.cross, switchImage(row));
        assertTrue(waitFor(() -> timers("10102110000AD01").getString(11).equals("0B7F0B000C00")));
        assertEquals("00FF00000100", timers("10102110000AD01").getString(0));
        assertEquals("01FF01000200", timers("10102110000AD01").getString(1));

        phone.back();
        showTab("tab_bar_light", "grid_viewPager");
        phone.tap("Porch Light");
        loaded("Porch Light");
        showTab("cursor_text1", "device_detail_pager");
        assertTrue(phone.waitUntil("12:00 AM - 1:00 AM", 5000));
        scrollTimers();
        View lightRow = row("11:00 AM - 12:00 PM");
        phone.tap(lightRow.findViewById(R.id.btnSwitch));
        assertEquals(R.drawable.cross, switchImage(lightRow));
        assertTrue(waitFor(() -> timers("10102220000AD02").getString(11).equals("0B7F0B000C00")));
        assertEquals("00FF00000100", timers("10102220000AD02").getString(0));
        // Tapping the scrolled-in row opens the editor on that row's own timer, at 11 to 12, and
        // not on the timer the reused row view showed before.
        phone.tap("11:00 AM - 12:00 PM");
        assertEquals("11", text("start_hour"));
        assertEquals("12", text("end_hour"));
        phone.tap("button_cancel");
    }

    // ---- helpers ----

    /** Logs in, opens the device grid (on a tab), taps the device's tile and waits for its pages. */
    private void open(String tab, String title) throws Exception {
        // Every open starts from a fresh login as the demo account, then taps Devices.
        login("demo@smarthome.example", "demo1234");
        phone.tap("content_menu_button3_layout");
        if (tab != null) {
            showTab(tab, "grid_viewPager");
        }
        phone.tap(title);
        loaded(title);
    }

    /** Waits for the detail screen of the device, with the answer of the poll it sends at once. */
    private void loaded(String title) throws Exception {
        phone.top(DeviceDetailActivity.class);
        // The detail screen counts as loaded when its first tab exists, the name matches the title
        // and no request is still running.
        assertTrue(phone.waitUntil("cursor_text0", 8000));
        assertTrue(waitFor(() -> title.equals(text("detail_name")) && AjaxCallback.getActiveCount() == 0));
    }


    /**
     * A finger drags the page's timer list up, a second apart (the list takes no new drag until it
     * has been laid out again), until its last timer is in view.
     */
    private void scrollTimers() {
        ListView list = (ListView) page().findViewById(R.id.timer_listView);
        // At most 8 drags are made, each 80 % of the list's height upward (negative y), until the
        // last timer's row can be found.
        for (int i = 0; i < 8 && phone.find("11:00 AM - 12:00 PM") == null; i++) {
            phone.drag(list, 0, -list.getHeight() * 0.8f).waitFor(1000);
        }
        assertTrue(phone.find("11:00 AM - 12:00 PM") != null);
    }

    /** The drawable resource the row's switch shows. */
    private static int switchImage(View row) {
        // Robolectric's drawable shadow gives the resource id the image was created from, so the
        // test can compare it with R.drawable.cross.
        return shadowOf(((ImageView) row.findViewById(R.id.btnSwitch)).getDrawable()).getCreatedFromResId();
    }

    /** The list row (a child of its list) that shows this text. */
    private View row(String text) {
        View v = phone.get(text);
        // The loop climbs from the text view until its parent is the ListView. It assumes the view
        // sits inside a list.
        while (!(v.getParent() instanceof ListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The page the detail's pager shows. */
    private View page() {
        ViewPager pager = (ViewPager) phone.get("device_detail_pager");
        // The adapter's fragment for the current page gives the view that page() searches.
        return ((DeviceDetailActivity.MyAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    private TextView in(View root, int id) {
        return root.findViewById(id);
    }

    private String text(String key) {
        return ((TextView) phone.get(key)).getText().toString();
    }

    /** A finger put on a round control at a clock position (0 = 12 o'clock, 0.25 = 3 o'clock) and lifted. */
    private void ring(View v, float clock) {
        // The point is at 0.3 of the shorter side from the centre, with x = cx + r·sin a and y =
        // cy − r·cos a. For example, clock 0.25 gives a = π/2, which is (cx + r, cy), the 3
        // o'clock position. A one-point path means down and up at the same spot.
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        double a = 2 * Math.PI * clock;
        float radius = 0.3f * Math.min(r.width(), r.height());
        float x = (float) (r.exactCenterX() + radius * Math.sin(a));
        float y = (float) (r.exactCenterY() - radius * Math.cos(a));
        finger(v, new float[][] {{x, y}});
    }

    /** Drags the thumb of the temperature arc (0..120 over 270 degrees, open at the bottom). */
    private void dragArc(View v, int from, int to) {
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        // The angle is 135° + 2.25° per unit, measured with y growing downward, so 0..120 covers
        // 270° and leaves the gap at the bottom. For example, 70 lands at 292.5°. Six points split
        // the move into five even steps (70, 72, ... 80).
        float radius = 0.35f * Math.min(r.width(), r.height());
        float[][] path = new float[6][];
        for (int i = 0; i < path.length; i++) {
            double a = Math.toRadians(135 + 2.25 * (from + (to - from) * i / (path.length - 1.0)));
            path[i] = new float[] {(float) (r.exactCenterX() + radius * Math.cos(a)), (float) (r.exactCenterY() + radius * Math.sin(a))};
        }
        finger(v, path);
    }

    /** Down on the first point, moved through the others, lifted on the last. */
    private void finger(View v, float[][] path) {
        // The events go to the root view in window coordinates, which getGlobalVisibleRect
        // supplies. Every event shares the down time, as one gesture.
        View root = v.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, path[0][0], path[0][1], 0));
        for (int i = 1; i < path.length; i++) {
            // Each move follows 20 ms of main-looper time, so uptime moves on between events.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, path[i][0], path[i][1], 0));
        }
        float[] last = path[path.length - 1];
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, last[0], last[1], 0));
        // settle lets the control's reactions to the gesture run before the caller checks them.
        phone.settle();
    }

    /** What the page's script gets from AndroidJS.getData(). */
    private String pageData(WebView web) throws Exception {
        // The object is the one the WebView was given under the name "AndroidJS". getData is
        // called by reflection and made accessible.
        Object js = shadowOf(web).getJavascriptInterface("AndroidJS");
        Method m = js.getClass().getDeclaredMethod("getData");
        m.setAccessible(true);
        return (String) m.invoke(js);
    }

    private static boolean isTimeIn(String shown, String zone) throws Exception {
        // The shown time counts as correct if it matches now or any whole second up to 3 s earlier
        // (four tries), so a clock refreshing once a second passes.
        SimpleDateFormat f = new SimpleDateFormat("hh:mm:ss a", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone(zone));
        long now = System.currentTimeMillis();
        for (long back = 0; back <= 3000; back += 1000) {
            if (f.format(new Date(now - back)).equals(shown)) {
                return true;
            }
        }
        return false;
    }

    private static Date at(long seconds) {
        return new Date(seconds * 1000);
    }




    private static JSONArray timers(String id) throws Exception {
        // Only the first plug's TIMERS array of the server device is read.
        return device(id).getJSONArray("plugs").getJSONObject(0).getJSONArray("TIMERS");
    }

    /** The alarm bounds the user keeps for a device (by user_device_id). */
    private static JSONObject alerts(String userDeviceId) throws Exception {
        // The first user in the server state is taken as the logged-in account. A missing binding
        // fails the test at once instead of returning null.
        JSONArray bindings = CloudServer.state().getJSONArray("users").getJSONObject(0).getJSONArray("devices");
        for (int i = 0; i < bindings.length(); i++) {
            if (bindings.getJSONObject(i).getString("user_device_id").equals(userDeviceId)) {
                return bindings.getJSONObject(i).getJSONObject("alerts");
            }
        }
        throw new AssertionError("no binding " + userDeviceId);
    }
}
