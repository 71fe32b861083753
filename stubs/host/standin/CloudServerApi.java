/*
 * Stand-in for the app's cloud server, which is not rebuilt: its endpoints, one handler per path
 * (the paths and form fields that common/API_Resources sends, QuavonexAPI going through it, plus
 * the picture upload of common/AppContext). Every answer is computed from CloudServer.state and the
 * request; requests that change something change that state. Replies are
 * {"resCode":"<code>","resMessage":"...","resData":...}; a handler returns resData or throws Fail.
 *
 * State shape (see sample-data.json): users[] {id, email, password, activated, nickname, mode,
 * token, pw_session, thumbnail, devices[] (the user's bindings: user_device_id, id, title, room,
 * notice_mode, change, alerts), homes[] {id, name, thumbnail, rooms[] {id, name, type, thumbnail,
 * notification_mode}}, scenes[] {id, name, icon, actions[] {id, user_device_id, actions}}, floors[]};
 * devices[] (the physical devices: id, owner, plugs, readings, history, ...); shares[] (pending
 * offers: device, from, to); pictures {path: Base64 or "file:path"}. List order is display order.
 */
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CloudServerApi {
    interface H {
        Object run(Req r) throws Exception;
    }

    /** A reply with another resCode than "200". */
    static final class Fail extends Exception {
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Req {
        final Map<String, String> q;
        final Map<String, String> f;
        final Map<String, byte[]> files;

        Req(Map<String, String> q, Map<String, String> f, Map<String, byte[]> files) {
            this.q = q;
            this.f = f;
            this.files = files;
        }

        String s(String k) {
            return f.get(k);
        }

        String need(String k) throws Fail {
            String v = f.get(k);
            if (v == null || v.trim().isEmpty()) {
                throw new Fail("422", "Missing " + k);
            }
            return v;
        }

        JSONObject user() throws Fail {
            JSONObject u = CloudServerApi.user(f.get("userId"));
            if (u == null) {
                throw new Fail("403", "Unknown user");
            }
            return u;
        }

        /** The user's binding of the device named by deviceId. */
        JSONObject binding(JSONObject u) throws Fail {
            JSONObject b = CloudServerApi.binding(u, need("deviceId"));
            if (b == null || device(b.optString("id")) == null) {
                throw new Fail("403", "Device not found");
            }
            return b;
        }

        /** Values of name[0], name[1], ... */
        List<String> indexed(String name) {
            List<String> out = new ArrayList<>();
            for (int i = 0; f.containsKey(name + "[" + i + "]"); i++) {
                out.add(f.get(name + "[" + i + "]"));
            }
            return out;
        }
    }

    private static final Map<String, H> TABLE = new HashMap<>();
    static final String[] MODES = {"ALERT", "SAFE", "SILENT", "OFF"};
    static final String[] BOUNDS = {"F_INTERNAL_TRIGGER_BELOW", "F_INTERNAL_TRIGGER_ABOVE", "F_EXTERNAL_TRIGGER_BELOW", "F_EXTERNAL_TRIGGER_ABOVE"};

    private CloudServerApi() {
    }

    static JSONObject call(String path, Map<String, String> q, Map<String, String> f, Map<String, byte[]> files) {
        JSONObject reply = new JSONObject();
        try {
            try {
                H h = TABLE.get(path);
                if (h == null) {
                    throw new Fail("404", "No such endpoint: " + path);
                }
                Object data = h.run(new Req(q, f, files));
                reply.put("resCode", "200").put("resMessage", "OK").put("resData", data == null ? JSONObject.NULL : data);
            } catch (Fail e) {
                reply.put("resCode", e.code).put("resMessage", e.getMessage()).put("resData", JSONObject.NULL);
            } catch (Exception e) {
                e.printStackTrace();
                reply.put("resCode", "500").put("resMessage", String.valueOf(e)).put("resData", JSONObject.NULL);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (!"200".equals(reply.optString("resCode"))) {
            System.out.println("[cloud] " + path + " " + f.toString().replaceAll("(pwd|password)=[^,}]*", "$1=***") + " -> " + reply.optString("resCode") + " " + reply.optString("resMessage"));
        }
        return reply;
    }

    private static void on(String path, H h) {
        TABLE.put(path, h);
    }

    // ---- helpers ----

    static Fail fail(String code, String message) {
        return new Fail(code, message);
    }

    static void failIf(boolean failed, String code, String message) throws Fail {
        if (failed) {
            throw new Fail(code, message);
        }
    }

    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        }
        return o;
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optJSONObject(i) != null) {
                out.add(a.optJSONObject(i));
            }
        }
        return out;
    }

    static JSONObject find(JSONArray a, String key, String value) {
        for (JSONObject o : list(a)) {
            if (value != null && value.equalsIgnoreCase(o.optString(key, null))) {
                return o;
            }
        }
        return null;
    }

    static int removeWhere(JSONArray a, Predicate<JSONObject> test) {
        int n = 0;
        for (int i = a.length() - 1; i >= 0; i--) {
            if (a.optJSONObject(i) != null && test.test(a.optJSONObject(i))) {
                a.remove(i);
                n++;
            }
        }
        return n;
    }

    static void replace(JSONArray a, List<JSONObject> items) {
        while (a.length() > 0) {
            a.remove(a.length() - 1);
        }
        for (JSONObject o : items) {
            a.put(o);
        }
    }

    static JSONArray arr(JSONObject o, String key) throws JSONException {
        if (o.optJSONArray(key) == null) {
            o.put(key, new JSONArray());
        }
        return o.getJSONArray(key);
    }

    static void def(JSONObject o, String key, Object value) throws JSONException {
        if (!o.has(key)) {
            o.put(key, value);
        }
    }

    static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        for (String p : s == null ? new String[0] : s.split(",")) {
            if (!p.trim().isEmpty()) {
                out.add(p.trim());
            }
        }
        return out;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String newId() throws JSONException {
        int n = CloudServer.state.optInt("nextId", 9000);
        CloudServer.state.put("nextId", n + 1);
        return String.valueOf(n);
    }

    static String mode(String m) throws Fail {
        failIf(!Arrays.asList(MODES).contains(m), "422", "Unknown mode " + m);
        return m;
    }

    // ---- state lookups ----

    static JSONArray users() {
        return CloudServer.state.optJSONArray("users");
    }

    static JSONArray devices() {
        return CloudServer.state.optJSONArray("devices");
    }

    static JSONObject user(String id) {
        return id == null ? null : find(users(), "id", id);
    }

    static JSONObject userByEmail(String email) {
        return email == null ? null : find(users(), "email", email.trim());
    }

    static JSONObject device(String id) {
        return find(devices(), "id", id);
    }

    static JSONObject binding(JSONObject u, String deviceId) {
        return find(u.optJSONArray("devices"), "id", deviceId);
    }

    static JSONObject bindingByUdid(JSONObject u, String udid) {
        return find(u.optJSONArray("devices"), "user_device_id", udid);
    }

    static boolean owns(JSONObject u, JSONObject d) {
        return u.optString("id").equals(d.optString("owner"));
    }

    /** Socket, Light, Camera or Sensor by the product code at characters 5-6, as DeviceManager reads it. */
    static String kind(JSONObject d) {
        String id = d.optString("id");
        String c = id.length() < 7 ? "" : id.substring(5, 7);
        if (c.equals("11") || c.matches("9\\d")) {
            return "Socket";
        }
        if (c.matches("2[124-9]")) {
            return "Light";
        }
        return c.matches("3[0-8]") ? "Camera" : "Sensor";
    }

    static boolean isTemperature(JSONObject d) {
        return d.optString("id").substring(5, 7).matches("08|14|18");
    }

    static JSONObject home(JSONObject u, String id) throws Fail {
        JSONObject h = find(u.optJSONArray("homes"), "id", id);
        failIf(h == null, "403", "Home not found");
        return h;
    }

    static JSONObject room(JSONObject home, String id) throws Fail {
        JSONObject rm = find(home.optJSONArray("rooms"), "id", id);
        failIf(rm == null, "403", "Room not found");
        return rm;
    }

    static JSONObject scene(JSONObject u, String id) throws Fail {
        JSONObject sc = find(u.optJSONArray("scenes"), "id", id);
        failIf(sc == null, "403", "Scene not found");
        return sc;
    }

    // ---- devices ----

    static List<String> defaultTimers() {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            t.add(String.format("%02X00FFFFFFFF", i));
        }
        return t;
    }

    /** Fills the defaults of a physical device; times <= 0 in the data file are seconds before loading. */
    static void normalize(JSONObject d) throws JSONException {
        String id = d.getString("id");
        String kind = kind(d);
        String code = id.substring(5, 7);
        def(d, "version", "6E");
        def(d, "signal", "C4");
        def(d, "timezone", "0");
        def(d, "battery", "normal");
        def(d, "localalarm", "disable");
        def(d, "scode", "off");
        def(d, "status", "enable");
        def(d, "is_lost", false);
        def(d, "dst", false);
        def(d, "sensitivity", 0);
        def(d, "picUrl", "device/default.jpg");
        def(d, "mac", "18:FE:34:" + id.substring(9, 11) + ":" + id.substring(11, 13) + ":" + id.substring(13, 15));
        def(d, "features", kind.equals("Socket") ? "20000007" : kind.equals("Light") ? "20000005" : code.matches("04|09|10") ? "0C000000" : "00000000");
        def(d, "time", CloudServer.loadedAt);
        JSONArray plugs = arr(d, "plugs");
        for (int i = plugs.length(); i < ((Long.parseLong(d.getString("features"), 16) >> 29) & 7); i++) {
            plugs.put(new JSONObject());
        }
        for (JSONObject p : list(plugs)) {
            def(p, "L", 0);
            def(p, "load", 0);
            def(p, "TIMERS", new JSONArray(defaultTimers()));
        }
        if (kind.equals("Sensor")) {
            def(d, "not_in_alert", String.join(",", defaultTimers()));
        }
        for (JSONObject e : list(arr(d, "history"))) {
            e.put("time", absolute(e.getLong("time")));
        }
        JSONArray readings = arr(d, "readings");
        for (int i = 0; i < readings.length(); i++) {
            readings.getJSONArray(i).put(0, absolute(readings.getJSONArray(i).getLong(0)));
        }
    }

    private static long absolute(long t) {
        return t <= 0 ? CloudServer.loadedAt + t : t;
    }

    /** The device as the user sees it (DeviceManager / NexusDevice.update read these keys). */
    static JSONObject view(JSONObject u, JSONObject b, boolean fever, boolean subs) throws JSONException {
        JSONObject d = device(b.getString("id"));
        JSONArray bindings = u.getJSONArray("devices");
        int seq = 0;
        while (seq < bindings.length() && bindings.optJSONObject(seq) != b) {
            seq++;
        }
        JSONObject o = obj("id", d.getString("id"), "type", kind(d), "title", b.optString("title"),
                "time", String.valueOf(d.getLong("time")), "picUrl", d.getString("picUrl"), "version", d.getString("version"),
                "battery", d.getString("battery"), "localalarm", d.getString("localalarm"), "seq", seq,
                "scode", d.getString("scode"), "status", d.getString("status"), "change", b.optBoolean("change") ? "change" : "",
                "is_lost", d.getBoolean("is_lost"), "sensitivity", d.getInt("sensitivity"), "dst", d.getBoolean("dst"),
                "place_group_room_id", b.isNull("room") ? null : b.getString("room"), "user_device_id", b.getString("user_device_id"),
                "notice_mode", b.optString("notice_mode", "ALERT"), "features", d.getString("features"),
                "device", obj("mac_address", d.has("sid") ? d.getString("sid") : d.getString("mac")),
                "shared", !owns(u, d), "color", d.opt("color"));
        if (d.has("not_in_alert")) {
            o.put("not_in_alert", d.getString("not_in_alert"));
        }
        if (fever) {
            JSONObject f = obj("Y", Integer.parseInt(d.getString("version"), 16), "3", d.getString("signal"), "timezone", d.getString("timezone"));
            if (isTemperature(d)) {
                JSONArray t = d.optJSONArray("temperature");
                int in = t == null || t.isNull(0) ? 255 : (int) Math.round(t.getDouble(0)) + 40;
                int ex = t == null || t.length() < 2 || t.isNull(1) ? 255 : (int) Math.round(t.getDouble(1)) + 40;
                f.put("F", in * 10000 + ex);
            }
            o.put("deviceFeverData", f);
        }
        JSONArray plugs = d.getJSONArray("plugs");
        if (subs && plugs.length() > 0) {
            JSONObject sub = new JSONObject();
            for (int i = 0; i < plugs.length(); i++) {
                sub.put(String.format("%02d", i), obj("L", plugs.getJSONObject(i).getInt("L"), "TIMERS", plugs.getJSONObject(i).getJSONArray("TIMERS")));
            }
            o.put("subDevicesFeverData", sub);
        }
        return o;
    }

    static JSONObject fullView(JSONObject u, JSONObject b) throws JSONException {
        return view(u, b, true, true);
    }

    /** Switches a plug (sockets, lights) or the state (sensors); logged in the history and the power readings. */
    static void power(JSONObject d, int plug, boolean on) throws JSONException {
        long t = now();
        d.put("time", t);
        JSONArray plugs = d.getJSONArray("plugs");
        if (plugs.length() == 0) {
            d.put("scode", on ? "on" : "off");
        } else {
            JSONObject p = plugs.getJSONObject(plug);
            p.put("L", on ? 1 : 0);
            if (plug == 0 && (Long.parseLong(d.getString("features"), 16) & 2) != 0) {
                d.getJSONArray("readings").put(new JSONArray().put(t).put(on ? p.getInt("load") : 0));
            }
        }
        d.getJSONArray("history").put(obj("time", t, "status", on ? "ON" : "OFF"));
    }

    /** Makes the device the user's (the first binding makes the user its owner). */
    static JSONObject bind(JSONObject u, JSONObject d, String title) throws JSONException {
        JSONObject b = binding(u, d.getString("id"));
        if (b == null) {
            b = obj("user_device_id", newId(), "id", d.getString("id"), "title", title, "room", null, "notice_mode", "ALERT");
            u.getJSONArray("devices").put(b);
        }
        if (d.isNull("owner")) {
            d.put("owner", u.getString("id"));
        }
        return b;
    }

    static String defaultTitle(JSONObject d) {
        String id = d.optString("id");
        return d.optString("title", kind(d) + " " + id.substring(id.length() - 4));
    }

    /** The owner's unbinding resets the device (every account loses it); anyone else only drops theirs. */
    static void unbind(JSONObject u, JSONObject b) throws JSONException {
        JSONObject d = device(b.getString("id"));
        if (d != null && owns(u, d)) {
            for (JSONObject other : list(users())) {
                dropBinding(other, d.getString("id"));
            }
            removeWhere(CloudServer.state.getJSONArray("shares"), s -> s.optString("device").equalsIgnoreCase(d.optString("id")));
            d.remove("owner");
            d.remove("joined");
        } else {
            dropBinding(u, b.getString("id"));
        }
    }

    private static void dropBinding(JSONObject u, String deviceId) {
        JSONObject b = binding(u, deviceId);
        if (b == null) {
            return;
        }
        removeWhere(u.optJSONArray("devices"), o -> o == b);
        for (JSONObject sc : list(u.optJSONArray("scenes"))) {
            removeWhere(sc.optJSONArray("actions"), a -> a.optString("user_device_id").equals(b.optString("user_device_id")));
        }
    }

    static void checkTimers(List<String> timers) throws Fail {
        for (String t : timers) {
            failIf(!t.matches("[0-9A-Fa-f]{12}"), "422", "Bad timer " + t);
        }
    }

    /** Called by Device when a device in pairing mode gets the Wi-Fi details: those that can join do. */
    static List<JSONObject> joinWifi(String ssid, String password) throws JSONException {
        List<JSONObject> joined = new ArrayList<>();
        JSONObject wifi = CloudServer.state.optJSONObject("wifi");
        if (wifi != null && !(wifi.optString("ssid").equals(ssid) && wifi.optString("password").equals(password))) {
            System.out.println("[device] Wi-Fi \"" + ssid + "\" with that password is not the data file's network: no device joins");
            return joined;
        }
        for (JSONObject d : list(devices())) {
            if (d.optBoolean("pairing") && !kind(d).equals("Camera")) {
                d.put("pairing", false).put("joined", now()).put("claimed", false).put("is_lost", false).put("ssid", ssid).put("time", now());
                joined.add(d);
            }
        }
        return joined;
    }

    // ---- endpoints ----

    static {
        // user account
        on("/smart/user/login", r -> {
            JSONObject u = userByEmail(r.need("username"));
            failIf(u == null || !u.optString("password").equals(r.s("password")), "403", "Wrong e-mail or password");
            failIf(!u.optBoolean("activated"), "401", "The account is not activated yet");
            u.put("pw_session", UUID.randomUUID().toString().replace("-", "")).put("token", r.s("token")).put("platform", r.s("platform"));
            return obj("userId", u.getString("id"), "pw_session", u.getString("pw_session"), "appinterval", CloudServer.state.optInt("appInterval", 7),
                    "nickname", u.opt("nickname"), "mode", u.optString("mode", "ALERT"));
        });
        on("/smart/user/regist", r -> {
            String email = r.need("email").trim().toLowerCase();
            failIf(!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || r.need("password").length() < 6, "422", "A valid e-mail and a password of at least 6 characters are needed");
            failIf(userByEmail(email) != null, "403", "The e-mail is already registered");
            JSONObject u = obj("id", "102" + String.format("%08d", Integer.parseInt(newId())), "email", email, "password", r.s("password"),
                    "activated", false, "nickname", null, "mode", "ALERT", "devices", new JSONArray(), "homes", new JSONArray(),
                    "scenes", new JSONArray(), "floors", new JSONArray());
            users().put(u);
            com.solrinor.camera.control.CameraCloud.addAccount(email);
            return obj("userId", u.getString("id"));
        });
        on("/smart/user/resetpwd", r -> {
            JSONObject u = userByEmail(r.need("username"));
            failIf(u == null, "403", "No account with that e-mail");
            failIf(now() - u.optLong("reset_requested", 0) < 300, "429", "A reset e-mail was sent a moment ago");
            u.put("reset_requested", now());
            return obj("email", u.getString("email"));
        });
        on("/smart/user/resendActivation", r -> {
            JSONObject u = userByEmail(r.need("email"));
            failIf(u == null || u.optBoolean("activated"), "401", "No account waiting for activation with that e-mail");
            u.put("activation_sent", u.optInt("activation_sent") + 1);
            return obj("email", u.getString("email"));
        });
        on("/smart/user/updateToken", r -> {
            r.user().put("token", r.s("new_token")).put("platform", r.s("platform"));
            return null;
        });
        on("/smart/user/logout", r -> {
            r.user().put("pw_session", JSONObject.NULL).put("token", JSONObject.NULL);
            return null;
        });
        on("/smart/user/getAlertMode", r -> {
            JSONObject u = r.user();
            return obj("mode", u.optString("mode", "ALERT"), "pw_session", u.opt("pw_session"), "nickname", u.opt("nickname"));
        });
        on("/smart/user/setAlertMode", r -> obj("mode", r.user().put("mode", mode(r.s("mode"))).getString("mode")));
        on("/smart/user/update", r -> {
            JSONObject u = r.user();
            if (r.s("nickname") != null) {
                String nick = r.s("nickname").trim();
                failIf(nick.isEmpty() || nick.length() > 40, "422", "The nickname must have 1 to 40 characters");
                u.put("nickname", nick);
            }
            return obj("userId", u.getString("id"), "email", u.getString("email"), "nickname", u.opt("nickname"),
                    "thumbnail_relative_url", u.opt("thumbnail"), "mode", u.optString("mode", "ALERT"));
        });
        on("/smart/user/setPwd", r -> {
            JSONObject u = r.user();
            failIf(!u.optString("password").equals(r.s("oldpwd")), "403", "Wrong password");
            failIf(r.need("newpwd").length() < 6, "422", "The password must have at least 6 characters");
            u.put("password", r.s("newpwd"));
            return null;
        });
        on("/smart/user/uploadPortrait", r -> {
            JSONObject u = r.user();
            byte[] pic = r.files.get("portrait");
            boolean png = pic != null && pic.length > 8 && pic[1] == 'P' && pic[2] == 'N' && pic[3] == 'G';
            failIf(pic == null || !(png || (pic.length > 3 && (pic[0] & 0xFF) == 0xFF && (pic[1] & 0xFF) == 0xD8)), "422", "The portrait part must hold a PNG or JPEG picture");
            String path;
            if (r.s("deviceId") != null) {
                JSONObject d = device(r.binding(u).getString("id"));
                path = "pictures/device-" + d.getString("id") + "-" + newId() + (png ? ".png" : ".jpg");
                d.put("picUrl", path);
            } else {
                path = "pictures/user-" + u.getString("id") + "-" + newId() + (png ? ".png" : ".jpg");
                u.put("thumbnail", path);
            }
            if (CloudServer.state.optJSONObject("pictures") == null) {
                CloudServer.state.put("pictures", new JSONObject());
            }
            CloudServer.state.getJSONObject("pictures").put(path, Base64.getEncoder().encodeToString(pic));
            return obj("picUrl", path, "thumbnail_relative_url", u.opt("thumbnail"));
        });

        // pairing: the device joins through Device (EspTouch), then the app asks whether it arrived
        on("/smart/user/isPairing", r -> {
            JSONObject u = r.user();
            JSONObject d = device(r.need("deviceId"));
            failIf(d == null || !d.has("joined"), "403", "The device has not joined the network yet");
            if (!d.isNull("owner") && !owns(u, d)) {
                // only a device that went through Wi-Fi setup again can change hands, and only with clear_other
                failIf(d.optBoolean("claimed") || !"1".equals(r.s("clear_other")), "403", "The device belongs to another account");
                // factory reset: the other account loses the device
                JSONObject owner = user(d.getString("owner"));
                JSONObject ob = owner == null ? null : binding(owner, d.getString("id"));
                if (ob != null) {
                    unbind(owner, ob);
                }
                d.remove("owner");
                d.put("joined", now());
            }
            bind(u, d, defaultTitle(d));
            d.put("claimed", true);
            return d.getString("id");
        });

        // shares
        on("/smart/share/shareDevice", r -> {
            JSONObject u = r.user();
            JSONObject to = userByEmail(r.need("email"));
            failIf(to == null || to == u, "403", "No other account with that e-mail");
            List<String> ids = split(r.need("deviceId"));
            for (String id : ids) {
                failIf(binding(u, id) == null || !owns(u, device(id)), "403", "Only the owner can share device " + id);
            }
            for (String id : ids) {
                JSONArray shares = CloudServer.state.getJSONArray("shares");
                boolean pending = list(shares).stream().anyMatch(s -> s.optString("device").equalsIgnoreCase(id) && s.optString("to").equals(to.optString("id")));
                if (binding(to, id) == null && !pending) {
                    shares.put(obj("device", device(id).getString("id"), "from", u.getString("id"), "to", to.getString("id"), "time", now()));
                }
            }
            return obj("email", to.getString("email"), "deviceid", new JSONArray(ids));
        });
        on("/smart/share/getShare", r -> obj("deviceid", pendingShares(r.user())));
        on("/smart/share/acceptShare", r -> {
            JSONObject u = r.user();
            boolean accept = r.s("accept") != null;
            failIf(!accept && r.s("reject") == null, "422", "Missing accept or reject");
            List<JSONObject> chosen = new ArrayList<>();
            for (String id : split(accept ? r.s("accept") : r.s("reject"))) {
                JSONObject share = null;
                for (JSONObject s : list(CloudServer.state.getJSONArray("shares"))) {
                    if (s.optString("device").equalsIgnoreCase(id) && s.optString("to").equals(u.optString("id"))) {
                        share = s;
                    }
                }
                failIf(share == null, "403", "No pending share of device " + id);
                chosen.add(share);
            }
            for (JSONObject s : chosen) {
                removeWhere(CloudServer.state.getJSONArray("shares"), o -> o == s);
                JSONObject d = device(s.getString("device"));
                JSONObject from = user(s.optString("from"));
                JSONObject ob = from == null ? null : binding(from, d.getString("id"));
                if (accept) {
                    bind(u, d, ob == null ? defaultTitle(d) : ob.optString("title"));
                }
            }
            return obj("deviceid", pendingShares(u));
        });

        // homes (place groups) and rooms
        on("/smart/place_group/list", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject h : list(r.user().getJSONArray("homes"))) {
                out.put(placeView(h, false));
            }
            return out;
        });
        on("/smart/place_group/add", r -> {
            JSONObject h = obj("id", String.format("PG%08X", Integer.parseInt(newId())), "name", r.need("name").trim(),
                    "thumbnail", null, "thumbnail_modify_time", null, "rooms", new JSONArray());
            setThumbnail(h, r.s("thumbnail"));
            r.user().getJSONArray("homes").put(h);
            return placeView(h, true);
        });
        on("/smart/place_group/update", r -> {
            JSONObject h = home(r.user(), r.need("id"));
            if (r.s("name") != null) {
                h.put("name", r.need("name").trim());
            }
            setThumbnail(h, r.s("thumbnail"));
            return placeView(h, true);
        });
        on("/smart/place_group/view", r -> placeView(home(r.user(), r.need("id")), true));
        on("/smart/place_group/delete", r -> {
            JSONObject u = r.user();
            JSONObject h = home(u, r.need("id"));
            for (JSONObject rm : list(h.getJSONArray("rooms"))) {
                clearRoom(u, rm.getString("id"));
            }
            removeWhere(u.getJSONArray("homes"), o -> o == h);
            return null;
        });
        on("/smart/place_group_room/list", r -> {
            JSONObject u = r.user();
            JSONArray out = new JSONArray();
            for (JSONObject rm : list(home(u, r.need("place_group_id")).getJSONArray("rooms"))) {
                out.put(roomView(u, rm, false));
            }
            return out;
        });
        on("/smart/place_group_room/add", r -> {
            JSONObject u = r.user();
            JSONObject h = home(u, r.need("place_group_id"));
            JSONObject rm = obj("id", String.format("RM%08X", Integer.parseInt(newId())), "name", r.need("name").trim(), "type", "0",
                    "thumbnail", null, "thumbnail_modify_time", null, "notification_mode", null);
            updateRoom(rm, r);
            h.getJSONArray("rooms").put(rm);
            return roomView(u, rm, true);
        });
        on("/smart/place_group_room/update", r -> {
            JSONObject u = r.user();
            JSONObject rm = room(home(u, r.need("place_group_id")), r.need("id"));
            if (r.s("name") != null) {
                rm.put("name", r.need("name").trim());
            }
            updateRoom(rm, r);
            return roomView(u, rm, true);
        });
        on("/smart/place_group_room/view", r -> {
            JSONObject u = r.user();
            return roomView(u, room(home(u, r.need("place_group_id")), r.need("id")), true);
        });
        on("/smart/place_group_room/delete", r -> {
            JSONObject u = r.user();
            JSONObject h = home(u, r.need("place_group_id"));
            List<JSONObject> rooms = new ArrayList<>();
            for (String id : r.indexed("id")) {
                rooms.add(room(h, id));
            }
            for (JSONObject rm : rooms) {
                clearRoom(u, rm.getString("id"));
                removeWhere(h.getJSONArray("rooms"), o -> o == rm);
            }
            return null;
        });
        on("/user/reorder-items", r -> {
            JSONObject u = r.user();
            String type = String.valueOf(r.q.get("type"));
            JSONArray items = type.equals("PLACEGROUP") ? u.getJSONArray("homes") : type.equals("SCENE") ? u.getJSONArray("scenes")
                    : type.equals("PLACEGROUPROOM") ? home(u, r.need("id")).getJSONArray("rooms") : null;
            failIf(items == null, "422", "Unknown type " + type);
            // items[0] is the last one shown: the new order is items[n-1], ..., items[0]
            List<String> ids = r.indexed("items");
            List<JSONObject> order = new ArrayList<>();
            for (int i = ids.size() - 1; i >= 0; i--) {
                JSONObject o = find(items, "id", ids.get(i));
                failIf(o == null, "403", "Unknown item " + ids.get(i));
                if (!order.contains(o)) {
                    order.add(o);
                }
            }
            for (JSONObject o : list(items)) {
                if (!order.contains(o)) {
                    order.add(o);
                }
            }
            replace(items, order);
            return null;
        });

        // devices
        on("/smart/device/deviceList", r -> {
            JSONObject u = r.user();
            JSONArray out = new JSONArray();
            for (JSONObject b : list(u.getJSONArray("devices"))) {
                if (device(b.optString("id")) != null) {
                    out.put(fullView(u, b));
                }
            }
            return out;
        });
        on("/smart/device/getDeviceDetails", r -> {
            JSONObject u = r.user();
            String expand = String.valueOf(r.q.get("expand"));
            return view(u, r.binding(u), expand.contains("deviceFeverData"), expand.contains("subDevicesFeverData"));
        });
        on("/smart/device/deviceCmd", r -> {
            JSONObject u = r.user();
            JSONObject b = r.binding(u);
            JSONObject d = device(b.getString("id"));
            boolean changed = false;
            if (r.s("title") != null) {
                String title = r.need("title").trim();
                failIf(title.length() > 40, "422", "The name is too long");
                b.put("title", title);
                changed = true;
            }
            if (r.s("place_group_room_id") != null) {
                String id = r.s("place_group_room_id");
                failIf(!id.isEmpty() && roomOf(u, id) == null, "403", "Room not found");
                b.put("room", id.isEmpty() ? JSONObject.NULL : id);
                changed = true;
            }
            if (r.s("dst") != null) {
                d.put("dst", r.s("dst").equals("1") || r.s("dst").equalsIgnoreCase("true"));
                changed = true;
            }
            if (r.s("cmd") != null) {
                power(d, 0, r.s("cmd").equalsIgnoreCase("ON"));
                changed = true;
            }
            if (r.s("notice_mode") != null) {
                b.put("notice_mode", "0".equals(r.s("is_enabled")) ? "OFF" : mode(r.s("notice_mode")));
                changed = true;
            }
            failIf(!changed, "422", "Nothing to change");
            return fullView(u, b);
        });
        on("/smart/device/setcontrol", r -> {
            JSONObject d = device(r.binding(r.user()).getString("id"));
            int plug = Integer.parseInt(r.need("subId"), 16);
            String control = r.need("control");
            failIf(plug >= d.getJSONArray("plugs").length() || !control.matches("0[01]"), "422", "Bad subId or control");
            failIf(d.getBoolean("is_lost"), "403", "The device is offline");
            power(d, plug, control.equals("01"));
            return control;
        });
        on("/smart/device/settimers", r -> {
            JSONObject u = r.user();
            JSONObject b = r.binding(u);
            JSONArray plugs = device(b.getString("id")).getJSONArray("plugs");
            int plug = Integer.parseInt(r.need("subId"), 16);
            List<String> timers = split(r.need("timers"));
            checkTimers(timers);
            failIf(plug >= plugs.length(), "422", "Bad subId");
            plugs.getJSONObject(plug).put("TIMERS", new JSONArray(timers));
            return fullView(u, b);
        });
        on("/smart/device/set_not_in_alert", r -> {
            JSONObject u = r.user();
            JSONObject b = r.binding(u);
            List<String> timers = split(r.need("not_in_alert"));
            checkTimers(timers);
            device(b.getString("id")).put("not_in_alert", String.join(",", timers));
            return fullView(u, b);
        });
        on("/smart/device/setlocalalarm", r -> {
            JSONObject u = r.user();
            JSONObject b = r.binding(u);
            String v = r.need("localalarm").toLowerCase();
            failIf(!v.matches("enable|disable"), "422", "localalarm must be ENABLE or DISABLE");
            device(b.getString("id")).put("localalarm", v);
            return fullView(u, b);
        });
        on("/smart/device/commandCodeValueUpdate", r -> {
            JSONObject d = device(r.binding(r.user()).getString("id"));
            String key = r.need("key");
            String value = r.need("value");
            Object stored = value;
            try {
                if (key.equals("S")) {
                    int level = Integer.parseInt(value, 16);
                    if (level < 0 || level > 7) {
                        throw new NumberFormatException();
                    }
                    d.put("sensitivity", level);
                    stored = level;
                } else if (key.equals("timezone")) {
                    double tz = Double.parseDouble(value);
                    if (Math.abs(tz) > 14) {
                        throw new NumberFormatException();
                    }
                    stored = BigDecimal.valueOf(tz).stripTrailingZeros().toPlainString();
                    d.put("timezone", stored);
                }
            } catch (NumberFormatException e) {
                throw fail("422", "Bad value " + value + " for " + key);
            }
            if (d.optJSONObject("codes") == null) {
                d.put("codes", new JSONObject());
            }
            d.getJSONObject("codes").put(key, value);
            return obj(key, stored);
        });
        on("/smart/device/multi-device-control", r -> {
            JSONObject u = r.user();
            String action = String.valueOf(r.q.get("action"));
            String value = r.need("value");
            failIf(!action.matches("POWER|LIGHT_COLOR|NOTIFICATION") || action.equals("POWER") && !value.matches("0[01]"), "422", "Bad action or value");
            if (action.equals("NOTIFICATION")) {
                mode(value);
            }
            JSONArray out = new JSONArray();
            for (String udid : split(r.need("userdevice_ids"))) {
                JSONObject b = bindingByUdid(u, udid);
                JSONObject d = b == null ? null : device(b.getString("id"));
                if (d == null) {
                    continue;
                }
                if (action.equals("NOTIFICATION")) {
                    b.put("notice_mode", value);
                } else if (action.equals("LIGHT_COLOR") && kind(d).equals("Light")) {
                    d.put("color", value);
                } else if (action.equals("POWER") && d.getJSONArray("plugs").length() > 0 && !d.getBoolean("is_lost")) {
                    power(d, 0, value.equals("01"));
                } else {
                    continue;
                }
                out.put(udid);
            }
            return obj("userdevice_ids", out);
        });
        on("/smart/device/getcurrentreadings", r -> {
            JSONObject d = device(r.binding(r.user()).getString("id"));
            List<long[]> points = new ArrayList<>();
            JSONArray readings = d.getJSONArray("readings");
            for (int i = 0; Integer.parseInt(r.need("subId"), 16) == 0 && i < readings.length(); i++) {
                points.add(new long[] {readings.getJSONArray(i).getLong(0), readings.getJSONArray(i).getLong(1)});
            }
            points.sort((a, b) -> Long.compare(a[0], b[0]));
            JSONArray out = new JSONArray();
            for (long[] p : points) {
                out.put(String.format("FF%08X%02X", p[0], Math.max(0, Math.min(255, p[1]))));
            }
            return out;
        });
        on("/smart/device/deviceHist", r -> {
            JSONObject d = device(r.need("deviceId"));
            failIf(d == null, "403", "Device not found");
            List<JSONObject> events = list(d.getJSONArray("history"));
            events.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
            JSONArray out = new JSONArray();
            for (JSONObject e : events) {
                out.put(obj("status", e.getString("status"), "time", String.valueOf(e.getLong("time"))));
            }
            return out;
        });
        on("/smart/device/get_user_dependent_data", r -> {
            failIf(!"F_ALERT_USERS".equals(r.s("type")), "422", "Unknown type");
            return alerts(r.binding(r.user()));
        });
        on("/smart/device/set_user_dependent_data", r -> {
            JSONObject alerts = alerts(r.binding(r.user()));
            String key = r.need("key");
            int value;
            try {
                value = Integer.parseInt(r.need("value"));
            } catch (NumberFormatException e) {
                value = -1;
            }
            failIf(!"F_ALERT_USERS".equals(r.s("type")) || !Arrays.asList(BOUNDS).contains(key) || value < 0 || value > 120, "422", "Bad type, key or value");
            return alerts.put(key, value);
        });
        on("/smart/device/resetChange", r -> {
            for (JSONObject b : list(r.user().getJSONArray("devices"))) {
                b.remove("change");
            }
            return null;
        });
        on("/smart/device/deviceSeq", r -> {
            // the listed devices (one page of the grid) take their own places in the new order
            JSONObject u = r.user();
            List<JSONObject> all = list(u.getJSONArray("devices"));
            List<JSONObject> moved = new ArrayList<>();
            for (String id : split(r.need("deviceId"))) {
                JSONObject b = binding(u, id);
                failIf(b == null || moved.contains(b), "403", "Unknown or repeated device " + id);
                moved.add(b);
            }
            List<Integer> slots = new ArrayList<>();
            for (int i = 0; i < all.size(); i++) {
                if (moved.contains(all.get(i))) {
                    slots.add(i);
                }
            }
            for (int k = 0; k < slots.size(); k++) {
                all.set(slots.get(k), moved.get(k));
            }
            replace(u.getJSONArray("devices"), all);
            return null;
        });
        on("/smart/device/delete", r -> {
            JSONObject u = r.user();
            List<JSONObject> chosen = new ArrayList<>();
            for (String udid : split(r.need("userdevice_ids"))) {
                JSONObject b = bindingByUdid(u, udid);
                failIf(b == null, "403", "Device not found");
                chosen.add(b);
            }
            for (JSONObject b : chosen) {
                unbind(u, b);
            }
            return null;
        });
        on("/smart/device/deviceUnbind", r -> {
            JSONObject u = r.user();
            unbind(u, r.binding(u));
            return null;
        });
        on("/smart/device/setDeviceStatus", r -> {
            JSONObject u = r.user();
            JSONObject b = r.binding(u);
            JSONObject d = device(b.getString("id"));
            d.put("status", d.getString("status").equals("disable") ? "enable" : "disable");
            return fullView(u, b);
        });
        on("/smart/device/firmware", r -> {
            JSONObject latest = CloudServer.state.optJSONObject("firmware");
            JSONArray out = new JSONArray();
            for (JSONObject b : list(r.user().getJSONArray("devices"))) {
                JSONObject d = device(b.getString("id"));
                String newest = latest == null || d == null ? null : latest.optString(d.getString("id").substring(5, 7), null);
                if (newest != null && Integer.parseInt(newest, 16) > Integer.parseInt(d.getString("version"), 16)) {
                    out.put(obj("id", d.getString("id"), "version", d.getString("version"), "latest", newest));
                    if ("Y".equals(r.s("upgrade"))) {
                        d.put("version", newest);
                    }
                }
            }
            return out;
        });

        // cameras: the camera SDK stand-in keeps the camera side; these keep the server side
        on("/smart/device/is_activated", r -> {
            String key = CloudServer.state.optString("cameraApiKey", null);
            failIf(key != null && !key.equals(r.s("api_key")), "403", "Wrong api_key");
            String id = r.s("deviceId");
            String sid = r.s("mac_address");
            JSONObject d = null;
            for (JSONObject c : list(devices())) {
                if (kind(c).equals("Camera") && (id != null || sid != null) && (id == null || id.equalsIgnoreCase(c.optString("id")))
                        && (sid == null || sid.equals(c.optString("sid")))) {
                    d = c;
                }
            }
            failIf(d == null, "403", "Unknown camera code");
            if (sid != null) {
                // PairActivity's check
                JSONObject u = r.user();
                failIf(!d.isNull("owner") && !owns(u, d), "403", "The camera belongs to another account");
                return obj("customer_code", d.getString("id").substring(0, 5), "product_code", d.getString("id").substring(5, 7),
                        "device_id", d.getString("id"), "mac_address", d.getString("sid"));
            }
            // CameraPairActivity's bind
            JSONObject u = r.user();
            failIf(!d.isNull("owner") && !owns(u, d), "403", "The camera belongs to another account");
            d.put("pairing", false).put("joined", now()).put("is_lost", false);
            JSONObject b = bind(u, d, defaultTitle(d));
            return obj("deviceId", d.getString("id"), "user_device_id", b.getString("user_device_id"));
        });
        on("/smart/device/check", r -> {
            JSONObject u = r.user();
            JSONArray invalid = new JSONArray();
            for (String sid : r.indexed("mac_addresses")) {
                boolean known = false;
                for (JSONObject b : list(u.getJSONArray("devices"))) {
                    JSONObject d = device(b.optString("id"));
                    known |= d != null && sid.equals(d.optString("sid", null));
                }
                if (!known) {
                    invalid.put(sid);
                }
            }
            return invalid;
        });
        on("/smart/device/special-share", r -> {
            JSONObject u = r.user();
            JSONObject to = userByEmail(r.need("target_username"));
            failIf(to == null || to == u, "403", "No other account with that e-mail");
            for (String udid : split(r.need("userdevice_ids"))) {
                JSONObject b = bindingByUdid(u, udid);
                failIf(b == null, "403", "Device not found");
                bind(to, device(b.getString("id")), b.optString("title"));
            }
            return null;
        });
        on("/smart/device/special-delete", r -> {
            JSONObject u = r.user();
            JSONObject target = r.s("target_username") == null ? u : userByEmail(r.s("target_username"));
            failIf(target == null, "403", "No account with that e-mail");
            for (String udid : split(r.need("userdevice_ids"))) {
                JSONObject b = bindingByUdid(u, udid);
                JSONObject tb = b == null ? null : binding(target, b.getString("id"));
                failIf(tb == null, "403", "Device not found");
                if (target == u) {
                    unbind(u, tb);
                } else if (owns(u, device(b.getString("id")))) {
                    unbind(target, tb);
                } else {
                    throw fail("403", "Only the owner can remove another account");
                }
            }
            return null;
        });

        // scenes
        on("/scene/list", r -> {
            JSONArray out = new JSONArray();
            int seq = 0;
            for (JSONObject sc : list(r.user().getJSONArray("scenes"))) {
                out.put(obj("id", sc.getString("id"), "name", sc.getString("name"), "icon", sc.getString("icon"), "seq", seq++));
            }
            return out;
        });
        on("/scene/create", r -> {
            JSONObject u = r.user();
            JSONObject sc = obj("id", newId(), "name", r.need("name").trim(), "icon", icon(r.need("icon")), "actions", new JSONArray());
            u.getJSONArray("scenes").put(sc);
            return obj("id", sc.getString("id"), "name", sc.getString("name"), "icon", sc.getString("icon"), "seq", u.getJSONArray("scenes").length() - 1);
        });
        on("/scene/update", r -> {
            JSONObject u = r.user();
            JSONObject sc = scene(u, r.need("id"));
            if (r.s("name") != null) {
                sc.put("name", r.need("name").trim());
            }
            if (r.s("icon") != null) {
                sc.put("icon", icon(r.s("icon")));
            }
            return sceneView(u, sc);
        });
        on("/scene/view", r -> {
            JSONObject u = r.user();
            return sceneView(u, scene(u, r.need("id")));
        });
        on("/scene/delete", r -> {
            JSONObject u = r.user();
            List<JSONObject> chosen = new ArrayList<>();
            for (String id : r.indexed("ids")) {
                chosen.add(scene(u, id));
            }
            for (JSONObject sc : chosen) {
                removeWhere(u.getJSONArray("scenes"), o -> o == sc);
            }
            return null;
        });
        on("/scene/execute", r -> {
            JSONObject u = r.user();
            JSONObject sc = scene(u, r.q.get("id"));
            int done = 0;
            int offline = 0;
            for (JSONObject a : list(sc.getJSONArray("actions"))) {
                JSONObject b = bindingByUdid(u, a.optString("user_device_id"));
                JSONObject d = b == null ? null : device(b.getString("id"));
                if (d == null || d.getBoolean("is_lost")) {
                    offline++;
                    continue;
                }
                JSONObject act = new JSONObject(String.valueOf(a.get("actions")));
                if (act.has("POWER") && d.getJSONArray("plugs").length() > 0) {
                    power(d, 0, act.getString("POWER").equals("01"));
                }
                if (act.has("SENSOR_MODE")) {
                    b.put("notice_mode", mode(act.getString("SENSOR_MODE")));
                }
                if (act.has("LOCAL_ALARM")) {
                    d.put("localalarm", act.getString("LOCAL_ALARM").equals("01") ? "enable" : "disable");
                }
                if (act.has("COLOR")) {
                    d.put("color", act.getString("COLOR"));
                }
                done++;
            }
            failIf(done == 0 && offline > 0, "403", "No device of the scene can be reached");
            return obj("id", sc.getString("id"), "done", done, "offline", offline);
        });
        on("/scene-action/create", r -> {
            JSONObject u = r.user();
            JSONObject sc = scene(u, r.need("scene_id"));
            JSONObject b = bindingByUdid(u, r.need("user_device_id"));
            failIf(b == null, "403", "Device not found");
            JSONObject a = obj("id", newId(), "user_device_id", b.getString("user_device_id"), "actions", actions(r.need("actions")));
            sc.getJSONArray("actions").put(a);
            return actionView(u, sc, a);
        });
        on("/scene-action/update", r -> {
            JSONObject u = r.user();
            JSONObject sc = scene(u, r.need("scene_id"));
            JSONObject a = find(sc.getJSONArray("actions"), "id", r.need("id"));
            failIf(a == null, "403", "Scene action not found");
            a.put("actions", actions(r.need("actions")));
            return actionView(u, sc, a);
        });
        on("/scene-action/delete", r -> {
            JSONObject sc = scene(r.user(), r.need("scene_id"));
            String id = r.need("id");
            failIf(removeWhere(sc.getJSONArray("actions"), a -> a.optString("id").equals(id)) == 0, "403", "Scene action not found");
            return null;
        });
        on("/scene-action/view", r -> {
            JSONObject u = r.user();
            String id = r.need("id");
            for (JSONObject sc : list(u.getJSONArray("scenes"))) {
                JSONObject a = find(sc.getJSONArray("actions"), "id", id);
                if (a != null) {
                    return actionView(u, sc, a);
                }
            }
            throw fail("403", "Scene action not found");
        });

        // floor plans (no screen of the app uses them): floors[] {id, title, icons[] {id (device), icon, position}, lines}
        on("/smart/plan/newFloor", r -> {
            JSONObject fl = obj("id", newId(), "title", r.need("title"), "icons", new JSONArray(), "lines", null);
            r.user().getJSONArray("floors").put(fl);
            return obj("id", fl.getString("id"), "title", fl.getString("title"));
        });
        on("/smart/plan/getFloorplanTitle", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject fl : list(r.user().getJSONArray("floors"))) {
                out.put(obj("id", fl.getString("id"), "title", fl.getString("title")));
            }
            return out;
        });
        on("/smart/plan/setFloorplanTitle", r -> floor(r, "floor").put("title", r.need("title")));
        on("/smart/plan/delFloor", r -> {
            JSONObject fl = floor(r, "floorId");
            removeWhere(r.user().getJSONArray("floors"), o -> o == fl);
            return null;
        });
        on("/smart/plan/getFloorPlan", r -> floorDevices(r));
        on("/smart/plan/setFloorDeviceStatus", r -> floorDevices(r));
        on("/smart/plan/saveIcon", r -> {
            JSONObject fl = floor(r, "floor");
            JSONObject b = binding(r.user(), r.need("id"));
            failIf(b == null, "403", "Device not found");
            removeIcons(r.user(), b.getString("id"));
            fl.getJSONArray("icons").put(obj("id", b.getString("id"), "icon", r.s("icon"), "position", r.s("position")));
            return fl;
        });
        on("/smart/plan/getIcon", r -> floor(r, "floor").getJSONArray("icons"));
        on("/smart/plan/removeIcon", r -> {
            removeIcons(r.user(), r.need("id"));
            return null;
        });
        on("/smart/plan/removeFloorPlan", r -> {
            removeIcons(r.user(), r.need("deviceId"));
            return null;
        });
        on("/smart/plan/delFloorIcons", r -> {
            replace(floor(r, "floorId").getJSONArray("icons"), new ArrayList<>());
            return null;
        });
        on("/smart/plan/saveLine", r -> {
            JSONObject fl = floor(r, "floor");
            fl.put("lines", r.need("line"));
            return fl.opt("lines");
        });
        on("/smart/plan/getLine", r -> floor(r, "floor").opt("lines"));
        on("/smart/plan/removeLine", r -> {
            floor(r, "floor").put("lines", JSONObject.NULL);
            return null;
        });
    }

    // ---- endpoint helpers ----

    private static JSONArray pendingShares(JSONObject u) {
        JSONArray ids = new JSONArray();
        for (JSONObject s : list(CloudServer.state.optJSONArray("shares"))) {
            if (s.optString("to").equals(u.optString("id")) && device(s.optString("device")) != null) {
                ids.put(s.optString("device"));
            }
        }
        return ids;
    }

    private static JSONObject placeView(JSONObject h, boolean thumbnail) throws JSONException {
        JSONObject o = obj("id", h.getString("id"), "name", h.getString("name"), "thumbnail_modify_time", h.opt("thumbnail_modify_time"));
        return thumbnail ? o.put("thumbnail", h.opt("thumbnail")) : o;
    }

    private static JSONObject roomView(JSONObject u, JSONObject rm, boolean thumbnail) throws JSONException {
        JSONArray ids = new JSONArray();
        for (JSONObject b : list(u.getJSONArray("devices"))) {
            if (rm.getString("id").equals(b.optString("room"))) {
                ids.put(b.getString("id"));
            }
        }
        JSONObject o = obj("id", rm.getString("id"), "name", rm.getString("name"), "type", rm.getString("type"),
                "thumbnail_modify_time", rm.opt("thumbnail_modify_time"), "notification_mode", rm.opt("notification_mode"), "devices", ids);
        return thumbnail ? o.put("thumbnail", rm.opt("thumbnail")) : o;
    }

    private static void updateRoom(JSONObject rm, Req r) throws Exception {
        if (r.s("type") != null) {
            failIf(!r.s("type").matches("\\d|1[0-5]"), "422", "The room type must be 0 to 15");
            rm.put("type", r.s("type"));
        }
        if (r.s("notification_mode") != null) {
            rm.put("notification_mode", mode(r.s("notification_mode")));
        }
        setThumbnail(rm, r.s("thumbnail"));
    }

    /** A Base64 picture; "" removes it. The modify time names the app's cache file, so it changes. */
    private static void setThumbnail(JSONObject o, String base64) throws Exception {
        if (base64 == null) {
            return;
        }
        if (base64.isEmpty()) {
            o.put("thumbnail", JSONObject.NULL).put("thumbnail_modify_time", JSONObject.NULL);
            return;
        }
        try {
            Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw fail("422", "The thumbnail is not Base64");
        }
        o.put("thumbnail", base64).put("thumbnail_modify_time", String.valueOf(System.currentTimeMillis()));
    }

    private static JSONObject roomOf(JSONObject u, String roomId) {
        for (JSONObject h : list(u.optJSONArray("homes"))) {
            JSONObject rm = find(h.optJSONArray("rooms"), "id", roomId);
            if (rm != null) {
                return rm;
            }
        }
        return null;
    }

    private static void clearRoom(JSONObject u, String roomId) throws JSONException {
        for (JSONObject b : list(u.getJSONArray("devices"))) {
            if (roomId.equals(b.optString("room"))) {
                b.put("room", JSONObject.NULL);
            }
        }
    }

    private static JSONObject alerts(JSONObject b) throws JSONException {
        if (b.optJSONObject("alerts") == null) {
            b.put("alerts", obj(BOUNDS[0], 50, BOUNDS[1], 75, BOUNDS[2], 40, BOUNDS[3], 80));
        }
        return b.getJSONObject("alerts");
    }

    private static String icon(String icon) throws Fail {
        failIf(!icon.matches("[0-7]"), "422", "The scene icon must be 0 to 7");
        return icon;
    }

    private static String actions(String text) throws Fail {
        try {
            JSONObject a = new JSONObject(text);
            if (a.length() == 0) {
                throw new JSONException("empty");
            }
            return a.toString();
        } catch (JSONException e) {
            throw fail("422", "actions must be a JSON object with at least one setting");
        }
    }

    private static JSONObject sceneView(JSONObject u, JSONObject sc) throws JSONException {
        JSONArray actions = new JSONArray();
        for (JSONObject a : list(sc.getJSONArray("actions"))) {
            JSONObject v = actionView(u, sc, a);
            if (v != null) {
                actions.put(v);
            }
        }
        return obj("id", sc.getString("id"), "name", sc.getString("name"), "icon", sc.getString("icon"),
                "seq", list(u.getJSONArray("scenes")).indexOf(sc), "sceneActions", actions);
    }

    private static JSONObject actionView(JSONObject u, JSONObject sc, JSONObject a) throws JSONException {
        JSONObject b = bindingByUdid(u, a.optString("user_device_id"));
        if (b == null || device(b.optString("id")) == null) {
            return null;
        }
        return obj("id", a.getString("id"), "scene_id", sc.getString("id"), "user_device_id", b.getString("user_device_id"),
                "actions", String.valueOf(a.get("actions")), "userdevice", fullView(u, b));
    }

    private static JSONObject floor(Req r, String key) throws Fail {
        JSONObject fl = find(r.user().optJSONArray("floors"), "id", r.need(key));
        failIf(fl == null, "403", "Floor not found");
        return fl;
    }

    /** The devices placed on the floor; floor -1: those on no floor. */
    private static JSONArray floorDevices(Req r) throws Exception {
        JSONObject u = r.user();
        String floor = r.need("floor");
        JSONObject fl = floor.equals("-1") ? null : floor(r, "floor");
        JSONArray out = new JSONArray();
        for (JSONObject b : list(u.getJSONArray("devices"))) {
            boolean placed = false;
            for (JSONObject f : fl == null ? list(u.getJSONArray("floors")) : List.of(fl)) {
                placed |= find(f.getJSONArray("icons"), "id", b.getString("id")) != null;
            }
            if (placed == (fl != null) && device(b.getString("id")) != null) {
                out.put(fullView(u, b));
            }
        }
        return out;
    }

    private static void removeIcons(JSONObject u, String deviceId) {
        for (JSONObject fl : list(u.optJSONArray("floors"))) {
            removeWhere(fl.optJSONArray("icons"), i -> i.optString("id").equalsIgnoreCase(deviceId));
        }
    }
}
