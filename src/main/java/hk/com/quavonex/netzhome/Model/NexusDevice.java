/*
 * Holds one device as built from a server JSON object and turns its state into drawable and string
 * resource ids for the screens that show it. The constructor takes the id, cuts a two-character
 * product code out of it and picks a sensor type from that code. It then hands the same JSON to
 * update, which reads every other field, decodes the hex features word into flags and counts,
 * rebuilds the timer list and starts finding the picture in a local cache or on the network. The
 * image getters read the fields update left behind, so update must have run before any of them is
 * called. setScheduler sends the timer list back to the server.
 */
package hk.com.quavonex.netzhome.Model;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import hk.com.quavonex.netzhome.Activity.DeviceDetailActivity;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.common.API_Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NexusDevice {
    
    // region Enums
    public enum DeviceStatus {
        /**
         * The order of these three values matters: getDetailStatusImage indexes its icon arrays by
         * ordinal, so ON is 0, OFF is 1 and Disable is 2.
         */
        DEVICE_STATUS_ON,
        DEVICE_STATUS_OFF,
        DEVICE_STATUS_Disable,
    };

    public enum DeviceIndividualMode {
        /**
         * update maps the server's notice_mode text onto these values, and the toggle and mode
         * icon getters map them onto drawables.
         */
        DEVICE_INDIVIDUAL_MODE_OFF,
        DEVICE_INDIVIDUAL_MODE_SILENT,
        DEVICE_INDIVIDUAL_MODE_SAFE,
        DEVICE_INDIVIDUAL_MODE_ALERT,
    };
    
    public enum DeviceType {
        DeviceSensor,
        DeviceSocket,
        DeviceLight,
        SolrinorCamera
    };    
    
    public enum SensorType {
        SensorNormal,
        SensorPIR,
        SensorGSensor,
        SensorTemperature;
    }    
    
    public enum LightType {
        RGBLight,
        SingleColorLight,
        Unknown;
    }

    // endregion
    
    
    // region Product Code
    public static final String ProductCode90 = "90";
    public static final String ProductCode91 = "91";
    public static final String ProductCode92 = "92";
    public static final String ProductCode93 = "93";
    public static final String ProductCode94 = "94";
    public static final String ProductCode95 = "95";
    public static final String ProductCode96 = "96";
    public static final String ProductCode97 = "97";
    public static final String ProductCode98 = "98";
    public static final String ProductCode99 = "99";
    
    public static final String ProductCode29 = "29";
    public static final String ProductCode28 = "28";
    public static final String ProductCode27 = "27";
    public static final String ProductCode26 = "26";
    public static final String ProductCode25 = "25";
    public static final String ProductCode24 = "24";
    public static final String ProductCode23 = "23";

    public static final String ProductCodeWL01 = "22";
    public static final String ProductCodeWL02 = "21";
    public static final String ProductCodeWL03 = "20";
    
    public static final String SolrinorCamera30 = "30";
    public static final String SolrinorCamera31 = "31";
    public static final String SolrinorCamera32 = "32";
    public static final String SolrinorCamera33 = "33";
    public static final String SolrinorCamera34 = "34";
    public static final String SolrinorCamera35 = "35";
    public static final String SolrinorCamera36 = "36";
    public static final String SolrinorCamera37 = "37";
    public static final String SolrinorCamera38 = "38";
    
    public static final String PanicKnob = "07";
    public static final String DoorSensor = "06";
    public static final String ProductCodeWP01 = "11";

    /**
     * The mode and toggle ids below are the drawables that getModeImage, getModeToggleImage and
     * getModeToggleImageDisable return, one per individual mode.
     */
    private static final int ModeIconAlert = R.drawable.alert_mode_off;
    private static final int ModeIconSafe = R.drawable.chime_mode_off;
    private static final int ModeIconSilent = R.drawable.silent_mode_off;
    private static final int ModeIconOff = R.drawable.off_mode_off;
    private static final int ToggleAlert_Off = R.drawable.toggle_alert;
    private static final int ToggleChime_Off = R.drawable.toggle_chime;
    private static final int ToggleSilent_Off = R.drawable.toggle_silent;
    private static final int ToggleOff_Off = R.drawable.toggle_off;
    private static final int ToggleAlert = R.drawable.toggle_alert_selector;
    private static final int ToggleChime = R.drawable.toggle_chime_selector;
    private static final int ToggleSilent = R.drawable.toggle_silent_selector;
    private static final int ToggleOff = R.drawable.toggle_off_selector;
    private static final int ToggleAlertDisable = R.drawable.toggle_alert_disable;
    private static final int ToggleChimeDisable = R.drawable.toggle_chime_disable;
    private static final int ToggleSilentDisable = R.drawable.toggle_silent_disable;
    private static final int ToggleOffDisable = R.drawable.toggle_off_disable;
    public static final int PowerOn = R.drawable.power_on;
    public static final int PowerOff = R.drawable.power_off;

    /**
     * Cached pictures live under this folder on external storage, one file per picture URL;
     * loadCachedImage builds the file name and writes into it.
     */
    private static final String CACHE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() +  "/.netzHome/pic2/";

    /**
     * Each status array is indexed by status ordinal: position 0 is used for ON, 1 for OFF and 2
     * for Disable. In this default array ON and OFF show the same drawable.
     */
    private static final int[] DetailStatusIconDefault = new int[] { R.drawable.list_04_on_white, R.drawable.list_04_on_white,
            R.drawable.list_04_off_white };

    /**
     * With this array a door sensor in state ON shows its open image, OFF shows its on image and
     * Disable its off image.
     */
    private static final int[] DetailStatusIcon06 = new int[] { R.drawable.list_06_open_white, R.drawable.list_06_on_white,
            R.drawable.list_06_off_white };

    private static final int[] DetailStatusIcon07 = new int[] { R.drawable.list_07_open_white, R.drawable.list_07_on_white,
            R.drawable.list_07_off_white };

    /**
     * The sensitivity arrays are indexed by sensitivityLevel in getSensitivityImage, so their
     * lengths set the highest level that can be shown without leaving the array.
     */
    private static final int[] AssistButton04_2lvl = new int[] { R.drawable.button_sense_hi, R.drawable.button_sense_low };
    
    private static final int[] AssistButton04_3lvl = new int[] { R.drawable.button_sense_hi, R.drawable.button_sense_mid,
            R.drawable.button_sense_low };

    /**
     * This four-entry array is picked for PIR firmware above 6D, where getSensitivityImage caps
     * the level at 3.
     */
    private static final int[] AssistButton09 = new int[] { R.drawable.wt09_5_min, R.drawable.wt09_15_min, R.drawable.wt09_30_min,
            R.drawable.wt09_0_min };

    /**
     * Picked for PIR firmware at or below 6A; the level must stay below 3 to fit.
     */
    private static final int[] AssistButton09_OLD = new int[] { R.drawable.wt09_0_min, R.drawable.wt09_15_min,
            R.drawable.wt09_45_min };
    
    private static final int[] AssistButton09_6D = new int[] { R.drawable.wt09_5_min, R.drawable.wt09_15_min,
            R.drawable.wt09_30_min };
    
    private static final int[] AssistButton09_6A = new int[] { R.drawable.wt09_5_min, R.drawable.wt09_15_min,
            R.drawable.wt09_45_min };


    // endregion
    
    
    private static class DeviceFunction {
        /**
         * Masks into the 32-bit features word read in update. The low three bits are single flags
         * and the two upper masks hold small counts.
         */
        public static final int Buzzer              = 0x01;
        public static final int CurrentSensor       = 0x02;
        public static final int Timer               = 0x04;
        /**
         * Bits 26 to 28, giving a level count from 0 to 7 once shifted right by 26.
         */
        public static final int NumberOfLevel       = 0x1C000000;
        /**
         * Bits 29 to 31, which include the sign bit, so update shifts this field without sign.
         */
        public static final int NumberOfSocket      = 0xE0000000;
    }

    // region Public properties
    
    public String               id;
    public String               type;
    
    public boolean              localAlarm;
    public String               version;
    /**
     * Stays null until update reads a seq value; a missing key gives 0 rather than leaving it
     * null.
     */
    public Integer              seq;
    /**
     * Set from scode, then forced to Disable when the status key says so; getDetailStatusImage
     * uses its ordinal.
     */
    public DeviceStatus         status;
    public boolean              change;
    public boolean              isLost;
    public boolean              isLowBattery;
    /**
     * Can be lowered by getSensitivityImage, which clamps it into the range of the icon array it
     * picks.
     */
    public int                  sensitivityLevel;
    /**
     * Filled on a background thread by loadCachedImage only when the picture had to be downloaded;
     * a picture found in the cache leaves it null and only sets realPath.
     */
    public Bitmap               pic = null;
    public String               picUrl;
    public boolean              dst;
    public String               roomId;
    public String               title;
    public String               time;
    public DeviceType           deviceType;
    public SensorType           sensorType;
    public LightType            lightType;
    /**
     * Two characters taken from the id by the constructor; stays null when the id is 7 characters
     * or shorter.
     */
    public String               productCode;
    public boolean              shared;
    public String               timezone = null;
    public DeviceIndividualMode individualMode;
    public String               user_device_id;
    public int                  macVer;
    public String               signalStrength;
    /**
     * Raw 32-bit value from the hex features string; the four fields after it are derived from it
     * in update.
     */
    public int                  features;
    public boolean              haveBuzzer;
    public boolean              haveCurrentSensor;
    public boolean              haveTimer;
    public boolean              hasTimerEnabled;
    /**
     * Count from bits 29 to 31 of features, from 0 to 7.
     */
    public int                  numberOfSubDevice;
    /**
     * Count from bits 26 to 28 of features; 0 means no count was given, and getSensitivityImage
     * then skips its clamp.
     */
    public int                  numberOfLevelSelect;
    public int internalTemperature;
    public int externalTemperature;
    public int internalLowBound = 0;
    public int internalUpBound = 120;
    public int externalLowBound = 0;
    public int externalUpBound = 120;
    /**
     * Rebuilt on every update by parseSchedulerArray; after a bad or missing list it holds four
     * blank timers with ids 00 to 03.
     */
    public ArrayList<NexusWPDevice.Timer> scheduler;
    public String               mac_address;
    /**
     * Local path of the cached picture; set from the cache on the calling thread, or from the
     * background download once the file is written.
     */
    public String realPath;
    /**
     * Set when the picture URL contains default, in which case nothing is downloaded.
     */
    private boolean defaultPic = false;
    public ValueAnimator animator = null;
    public ValueAnimator.AnimatorUpdateListener updateListener = null;
    // endregion

    public void setScheduler(Context context, AQuery aq) {

        // Arrays.toString gives each timer's string form in square brackets, separated by comma
        // and space. Stripping brackets and spaces leaves a plain comma list, for example [A, B]
        // becomes A,B. Any space inside a timer's own text is removed too.
        String timers = Arrays.toString(scheduler.toArray()).replace("[", "").replace("]", "").replace(" ", "");
        // The request runs through AQuery, so the callback below fires once the server replies or
        // the request fails.
        API_Resources.setDeviceScheduler(aq, id,timers,new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);
                // Edit mode ends before the response is read, so it ends on success and on failure
                // alike. Another code or no reply is told with setFail.
                DeviceDetailActivity.DeviceDetail.setEdit(false);
                try {
                    // A null reply throws here as well, which lands in the catch and shows the
                    // same failure toast.
                    String resp = json.getString("resCode");
                    boolean isOk = resp.equalsIgnoreCase("200");
                    if (!isOk)
                        throw new JSONException(resp);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(DeviceManager.application, R.string.setFail, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds the device from one server JSON object; id and type are read here only, while every
     * other field comes from update.
     */
    public NexusDevice(JSONObject json) {
        
        this.id = getStringFromJSON(json, "id");
        this.type = getStringFromJSON(json, "type");

        // The product code is the two characters at positions 5 and 6; for example an id of
        // ABCDE09XYZ gives 09, which getSensorTypeFromProductCode maps to PIR.
        if (this.id.length() > 7) {
            this.productCode = this.id.substring(5, 7);
        }
        // Every device built here starts as a sensor.
        this.deviceType = DeviceType.DeviceSensor;
        this.sensorType = getSensorTypeFromProductCode(this.productCode);
        
        update(json);
    }
    
    /**
     * Maps a product code to the sensor kind that getSensitivityImage uses to pick its icon set.
     * For example 04 and 10 give a G-sensor, 09 a PIR sensor, and any code not listed gives a
     * normal sensor.
     */
    public SensorType getSensorTypeFromProductCode(String productCode) {
        SensorType type;
        
        switch (productCode) {
        case "04":
        case "10":
            type = SensorType.SensorGSensor;
            break;
        case "09":
            type = SensorType.SensorPIR;
            break;
        case "08":
        case "14":
        case "18":
            type = SensorType.SensorTemperature;
            break;
        default:
            type = SensorType.SensorNormal;
        }
        
        return type;
    }
    
    /**
     * Both WL01 and WL02 give an RGB light; every other code, WL03 included, gives Unknown.
     */
    public LightType getLightTypeFromProductCode(String productCode) {
        LightType type;
        
        switch (productCode) {
        case ProductCodeWL02:
            type = LightType.RGBLight;
            break;
        case ProductCodeWL01:
            type = LightType.RGBLight;
            break;
        default:
            type = LightType.Unknown;
        }
        
        return type;
    }

    /**
     * Re-reads all fields from a server JSON object; each field sits in its own try so that one
     * bad value does not stop the rest. The JSON helpers return empty string, 0, false or null for
     * a missing key instead of throwing, so a missing key usually overwrites the field with that
     * default rather than keeping the old value.
     */
    public void update(JSONObject json) {
        try {
            this.title = getStringFromJSON(json, "title");
        } catch (Exception e) {
        }

        try {
            this.time = getStringFromJSON(json, "time");
        } catch (Exception e) {
        }

        try {
            this.picUrl = getStringFromJSON(json, "picUrl");

        } catch (Exception e) {
        }
        
        try {
            this.version = getStringFromJSON(json, "version");

        } catch (Exception e) {
        }
        
        try {
            // A missing battery key gives an empty string, which is not low, so the flag becomes
            // false.
            this.isLowBattery = getStringFromJSON(json, "battery").equalsIgnoreCase("low");
        } catch (Exception e) {
        }
        
        try {
            this.localAlarm = getStringFromJSON(json, "localalarm").equalsIgnoreCase("enable");
        } catch (Exception e) {
        }
        
        try {
            this.seq = getIntegerFromJSON(json, "seq");
        } catch (Exception e) {
        }
        
        try {
            // A missing scode key gives an empty string, which is not on, so the status falls to
            // OFF.
            this.status = getStringFromJSON(json, "scode").equalsIgnoreCase("on") ? DeviceStatus.DEVICE_STATUS_ON : DeviceStatus.DEVICE_STATUS_OFF;
        } catch (Exception e) {
        }

        try {
            // Runs after the scode step so that a disable value always wins; any other status
            // value keeps what scode set.
            this.status = getStringFromJSON(json, "status").equalsIgnoreCase("disable") ? DeviceStatus.DEVICE_STATUS_Disable : this.status;
        } catch (Exception e) {
        }
        
        try {
            this.change = getStringFromJSON(json, "change").equalsIgnoreCase("change");
        } catch (Exception e) {
        }
        
        try {
            this.isLost = getBooleanFromJSON(json, "is_lost");
        } catch (Exception e) {
        }
        
        try {
            this.sensitivityLevel = getIntegerFromJSON(json, "sensitivity");
        } catch (Exception e) {
        }
        
        try {
            this.dst = getBooleanFromJSON(json, "dst");
        } catch (Exception e) {
        }
        
        try {
            this.roomId = getStringFromJSON(json, "place_group_room_id");
        } catch (Exception e) {
        }

        try {
            this.user_device_id = getStringFromJSON(json, "user_device_id");
        } catch (Exception e) {
        }

        try {
            // When the device object is missing, the helper returns null and reading from it
            // throws a NullPointerException, caught here, so mac_address keeps its old value.
            this.mac_address = getStringFromJSON(getObjectFromJSON(json, "device"),"mac_address");
        } catch (Exception e) {
        }

        try {
            // Same pattern as above: without a deviceFeverData object macVer and signalStrength
            // are left unchanged.
            this.macVer = getIntegerFromJSON(getObjectFromJSON(json, "deviceFeverData"), "Y");
        } catch (Exception e) {
        }

        try {
            this.signalStrength = getStringFromJSON(getObjectFromJSON(json, "deviceFeverData"), "3");
        } catch (Exception e) {
        }

        try {
            String mode = getStringFromJSON(json, "notice_mode");
            // A missing key gives an empty string, which lands in the default case, so an unknown
            // or absent mode counts as ALERT.
            switch (mode) {
                case "ALERT":
                    this.individualMode = DeviceIndividualMode.DEVICE_INDIVIDUAL_MODE_ALERT;
                    break;
                case "OFF":
                    this.individualMode = DeviceIndividualMode.DEVICE_INDIVIDUAL_MODE_OFF;
                    break;
                case "SILENT":
                    this.individualMode = DeviceIndividualMode.DEVICE_INDIVIDUAL_MODE_SILENT;
                    break;
                case "SAFE":
                    this.individualMode = DeviceIndividualMode.DEVICE_INDIVIDUAL_MODE_SAFE;
                    break;
                default:
                    this.individualMode = DeviceIndividualMode.DEVICE_INDIVIDUAL_MODE_ALERT;
                    break;
            }
        } catch (Exception e) {
        }

        try {
            // A missing key hands an empty string to parseSchedulerArray, which then falls back to
            // four blank timers.
            parseSchedulerArray(getStringFromJSON(json,"not_in_alert"));
        } catch (Exception e) {
        }

        try {
            // The features string is parsed as hex. For example, "1C000007" sets buzzer, current
            // sensor and timer, and gives a level count of 7. All 32 bits are kept, so "80000007"
            // (four sockets) parses too. A missing or unparsable value resets features to 0, which
            // clears every flag below.
            this.features = (int) Long.parseLong(getStringFromJSON(json, "features"), 16);
        } catch (Exception e) {
            this.features = 0;
        }

        // Each flag is true when its bit is set; with features at 0 all three are false.
        this.haveBuzzer = (features & DeviceFunction.Buzzer) > 0;
        this.haveCurrentSensor = (features & DeviceFunction.CurrentSensor) > 0;
        this.haveTimer = (features & DeviceFunction.Timer) > 0;

        // The mask keeps bits 26 to 28, so the signed shift cannot carry a sign bit into the
        // result; for example 0C000000 gives 3.
        this.numberOfLevelSelect = (features & DeviceFunction.NumberOfLevel) >> 26;
        // Bits 29 to 31 give the sub-device count, shifted without sign. For example, "60000000"
        // gives 3 and "80000000" gives 4.
        this.numberOfSubDevice = (features & DeviceFunction.NumberOfSocket) >>> 29;

        // Runs last, after picUrl has been read above.
        loadCachedImage();
    }

    /**
     * Looks for the picture in the cache folder and, when absent and not a default picture,
     * downloads it in the background. The cache file name is picUrl with slash, question mark and
     * equals sign each turned into an underscore, so a/b?c=1 becomes a_b_c_1.
     */
    private void loadCachedImage() {
        final String imagePath = CACHE_PATH + this.picUrl.replace("/","_").replace("?","_").replace("=","_");
        File f = new File(imagePath);
        if (f.exists())
        {
            // An existing realPath is kept, so a later update does not replace a path that is
            // already set.
            if(this.realPath == null){
                this.realPath = imagePath;
            }
        } else {
            if (this.picUrl.contains("default"))
            {
                this.defaultPic = true;
            }else{
                // The download runs on an AsyncTask so the network read and file write stay off
                // the calling thread; pic and realPath are assigned from that background thread.
                new AsyncTask<String, String, String>() {
                    protected String doInBackground(String... strings) {
                        URL url;
                        InputStream input = null;
                        try {
                            File f = new File(CACHE_PATH);
                            if(!f.exists())
                            {
                                // Creates the whole cache folder chain on first use, before the
                                // file is written into it.
                                f.mkdirs();
                                Log.v("make dir","make dir");
                            }
                            url = new URL("https://media.example/" + picUrl);
                            input = url.openStream();
                            pic = BitmapFactory.decodeStream(input);
                            // A reply that is no picture decodes to null and is not cached.
                            if (pic == null)
                                throw new IOException("No picture at " + picUrl);
                            // The file is opened only after a picture decoded, so a failed read
                            // leaves no empty file in the cache.
                            OutputStream output = new FileOutputStream(imagePath);
                            try {
                                pic.compress(Bitmap.CompressFormat.PNG, 60, output);
                                // realPath is set only once compress has written the file, so a
                                // failed write leaves it unchanged.
                                realPath = imagePath;
                            } finally {
                                output.close();
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (input != null) {
                                    input.close();
                                }
                            }catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        return null;
                    }
                }.execute();
            }
        }
    }

    /**
     * Rebuilds scheduler from a comma-separated list of 12-character timer strings. A null list or
     * any entry of another length drops every timer and puts in four blank ones instead; for
     * example an empty string splits into one empty entry, fails the length check and gives timers
     * 00, 01, 02 and 03.
     */
    public void parseSchedulerArray(String arrayStr) {
        scheduler = new ArrayList<>();
        try {
            if (arrayStr == null) {
                throw new Exception();
            } else {
                String[] entries = arrayStr.split(",");
                scheduler.clear();
                for (int i = 0; i < entries.length; i++) {
                    try {
                        String s = entries[i];
                        // The exception thrown here is not a JSONException, so it skips the inner
                        // catch and reaches the outer one, which replaces the whole list.
                        if (s.length() != 12) {
                            scheduler.clear();
                            throw new Exception();
                        }
                        NexusWPDevice.Timer timer = new NexusWPDevice.Timer(s);
                        scheduler.add(timer);
                    } catch (JSONException e) {
                        // An entry that fails only inside the Timer constructor with a
                        // JSONException is skipped, and the loop goes on with the next entry.
                        Log.e(NexusDevice.class.getSimpleName(), "Parse Timer Error");
                    }
                }
                // hasTimerEnabled becomes true when at least one parsed timer is enabled; the
                // fallback path below leaves it as it was.
                hasTimerEnabled = false;
                for (NexusWPDevice.Timer t : scheduler) {
                    hasTimerEnabled = hasTimerEnabled | t.getIsEnable();
                }
            }
        } catch (Exception e) {
            // Timers parsed before the failing entry are dropped too.
            scheduler.clear();
            for (int i = 0; i < 4; i++) {
                NexusWPDevice.Timer timer = new NexusWPDevice.Timer();
                // Ids are two-digit uppercase hex, so the loop gives 00, 01, 02 and 03.
                timer.id = String.format("%02X", i);
                scheduler.add(timer);
            }
        }
    }

    /**
     * Returns a string resource for an ON or OFF status text: a door sensor shows Open or Close,
     * and every other product shows Alert for both.
     */
    public int getAlarmStatusString(String status) {
        Map<String, Integer> list = new HashMap<>();
        switch (this.productCode) {
        case DoorSensor:
            list.put("ON", R.string.Open);
            list.put("OFF", R.string.Close);
            break;
            
        default:
            list.put("ON", R.string.Alert);
            list.put("OFF", R.string.Alert);
            break;
        }
        
        return list.get(status);
    }
    
    
    /**
     * Returns 0 when no mode has been set, so a caller can tell that no toggle image applies.
     */
    public int getModeToggleImage() {
        int resourceId = 0;
        if (individualMode != null) {
            switch (individualMode) {
            case DEVICE_INDIVIDUAL_MODE_ALERT:
                resourceId = ToggleAlert;
                break;
            case DEVICE_INDIVIDUAL_MODE_SAFE:
                resourceId = ToggleChime;
                break;
            case DEVICE_INDIVIDUAL_MODE_SILENT:
                resourceId = ToggleSilent;
                break;
            case DEVICE_INDIVIDUAL_MODE_OFF:
                resourceId = ToggleOff;
                break;
            default:
                resourceId = ToggleOff;
                break;
            }
        }
        
        return resourceId;
    }

    /**
     * Same mapping as getModeToggleImage but with the disabled toggle drawables; also returns 0
     * while the mode is unset.
     */
    public int getModeToggleImageDisable() {
        int resourceId = 0;
        if (individualMode != null) {
            switch (individualMode) {
                case DEVICE_INDIVIDUAL_MODE_ALERT:
                    resourceId = ToggleAlertDisable;
                    break;
                case DEVICE_INDIVIDUAL_MODE_SAFE:
                    resourceId = ToggleChimeDisable;
                    break;
                case DEVICE_INDIVIDUAL_MODE_SILENT:
                    resourceId = ToggleSilentDisable;
                    break;
                case DEVICE_INDIVIDUAL_MODE_OFF:
                    resourceId = ToggleOffDisable;
                    break;
                default:
                    resourceId = ToggleOffDisable;
                    break;
            }
        }

        return resourceId;
    }

    /**
     * Unlike the two toggle getters, this one has no null check on individualMode, so update must
     * have set a mode first.
     */
    public int getModeImage() {
        int id;
        switch (this.individualMode) {
            case DEVICE_INDIVIDUAL_MODE_ALERT:
                id = ModeIconAlert;
                break;
            case DEVICE_INDIVIDUAL_MODE_SAFE:
                id = ModeIconSafe;
                break;
            case DEVICE_INDIVIDUAL_MODE_SILENT:
                id = ModeIconSilent;
                break;
            case DEVICE_INDIVIDUAL_MODE_OFF:
                id = ModeIconOff;
                break;
            default:
                id = ModeIconAlert;
                break;
        }

        return id;
    }
    /**
     * Picks the icon set for the product code and then the entry for the current status ordinal;
     * for example a panic knob in state OFF, ordinal 1, gets the second entry of its array.
     */
    public int getDetailStatusImage() {
        
        int ids[];
        
        switch (this.productCode) {
        case DoorSensor:
            ids = DetailStatusIcon06;
            break;
        case PanicKnob:
            ids = DetailStatusIcon07;
            break;
        default:
            ids = DetailStatusIconDefault;
            break;
        }
        
        return ids[this.status.ordinal()];
    }
    /**
     * Clamps sensitivityLevel before indexing so it fits the array picked below, and writes the
     * clamped value back into the field.
     */
    public int getSensitivityImage() {
        // PIR sensors from firmware 6E on have four levels
        if (sensorType == SensorType.SensorPIR && Integer.parseInt(this.version,16) >= Integer.parseInt("6E",16)) {
            if (sensitivityLevel >= 4) {
                sensitivityLevel = 3;
            }
        } else if (sensitivityLevel >= numberOfLevelSelect && numberOfLevelSelect != 0){
            sensitivityLevel = numberOfLevelSelect - 1;
        }
        int ids[];
        // For PIR sensors the firmware version, read as hex, picks the array: up to 6A the
        // three-entry old set, 6B to 6D the three-entry 6D set, and 6E or above the four-entry
        // set.
        switch (this.sensorType) {
        case SensorGSensor:
            // A G-sensor with exactly two levels gets the two-entry array; any other count gets
            // three entries.
            if (this.numberOfLevelSelect == 2)
                ids = AssistButton04_2lvl;
            else
                ids = AssistButton04_3lvl;
            break;
        case SensorPIR:
            if (Integer.parseInt(this.version,16) <= Integer.parseInt("6D",16)) {
                if (Integer.parseInt(this.version,16) <= Integer.parseInt("6A",16)) {
                    ids = AssistButton09_OLD;
                } else
                    ids = AssistButton09_6D;
            } else
                ids = AssistButton09;
            break;
        default:
            // Devices of other sensor types get a single 0 entry, which only level 0 can reach.
            ids = new int[] { 0 };
            break;
        }

        return ids[this.sensitivityLevel];
    }

    /**
     * Returns the property as text, or an empty string after logging when it is missing, so
     * callers never see a JSONException from here.
     */
    protected String getStringFromJSON(JSONObject serverDevice, String property) {
        //get string from json
        String result = "";
        try {
            result = serverDevice.getString(property);
        } catch (JSONException e) {
            Log.e(NexusDevice.class.getSimpleName(), "DeviceID: "+ id +"  Input JSON missing property: " + property);
        }
        return result;
    }

    /**
     * Returns 0 after logging when the property is missing or cannot be read as an int.
     */
    protected int getIntegerFromJSON(JSONObject serverDevice, String property) {
        //get integer from json
        int result = 0;
        try {
            result = serverDevice.getInt(property);
        } catch (JSONException e) {
            Log.e(NexusDevice.class.getSimpleName(), "DeviceID: "+ id +"  Input JSON missing property or not Integer: " + property);
        }
        return result;
    }

    /**
     * Returns false after logging when the property is missing or cannot be read as a boolean.
     */
    protected boolean getBooleanFromJSON(JSONObject serverDevice, String property) {
        //get boolean from json
        boolean result = false;
        try {
            result = serverDevice.getBoolean(property);
        } catch (JSONException e) {
            Log.e(NexusDevice.class.getSimpleName(), "DeviceID: "+ id +"  Input JSON missing property or not Boolean: " + property);
        }
        return result;
    }

    /**
     * Returns null after logging when the property is missing or is not an object; a caller that
     * reads from the result then throws a NullPointerException.
     */
    protected JSONObject getObjectFromJSON(JSONObject serverDevice, String property) {
        JSONObject result = null;
        try {
            result = serverDevice.getJSONObject(property);
        } catch (JSONException e) {
            Log.e(NexusDevice.class.getSimpleName(), "DeviceID: "+ id +"  Input JSON missing property or not JSONObject: " + property);
        }
        return result;
    }
    /**
     * Returns null after logging when the property is missing or is not an array.
     */
    protected JSONArray getArrayFromJSON(JSONObject serverDevice, String property) {
        JSONArray result = null;
        try {
            result = serverDevice.getJSONArray(property);
        } catch (JSONException e) {
            Log.e(NexusDevice.class.getSimpleName(), "DeviceID: "+ id +"  Input JSON missing property or not JSONArray: " + property);
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("<%s>  ID: %s  ver: %s  Status: %s  Change: %s", this.title, this.id, this.version ,this.status, this.change);
    }
    
    /**
     * Copies the bitmap with corners rounded at 10 percent of its width; a 200-pixel-wide picture
     * gets a 20-pixel corner radius. The rounded rectangle is drawn first as a mask, then the
     * picture is drawn with SRC_IN so that only pixels inside the mask are kept. Drawing in the
     * other order would leave the corners unclipped.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = (float) (rect.width() * 0.1);

        paint.setAntiAlias(true);
        // Clears the new canvas to fully transparent so that everything outside the rounded shape
        // stays see-through.
        canvas.drawARGB(0, 0, 0, 0);
        // Only the alpha of this mask colour matters, because SRC_IN keeps the picture's own
        // colours where the mask is opaque.
        paint.setColor(0xFF424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
    /**
     * Returns the grid thumbnail for the product code. The outer switch has only a default case,
     * so deviceType never changes the result, and codes not listed fall back to the wt04 image.
     */
    public int getThumbnailResId() {
        int ret = 0;
        
        switch (deviceType) {
        default:
            switch (productCode) {
            case "04":
                ret = R.drawable.wt04_grid;
                break;
            case "05":
                ret = R.drawable.wt05_grid;
                break;
            // The panic knob shares the wt05 image, and the WL and WP codes below share a few
            // images between them.
            case PanicKnob:
                ret = R.drawable.wt05_grid;
                break;
            case DoorSensor:
                ret = R.drawable.wt06_grid;
                break;
            case "08":
                ret = R.drawable.wt08_grid;
                break;
            case "09":
                ret = R.drawable.wt09_grid;
                break;
            case "10":
                ret = R.drawable.wt10_grid;
                break;
            case "12":
                ret = R.drawable.wt12_grid;
                break;
            case "13":
                ret = R.drawable.wt13_grid;
                break;
            case "14":
                ret = R.drawable.wt14_grid;
                break;
            case "15":
                ret = R.drawable.wt15_grid;
                break;
            case "17":
                ret = R.drawable.wt17_grid;
                break;
            case "18":
                ret = R.drawable.wt18_grid;
                break;
            case "19":
                ret = R.drawable.wt19_grid;
                break;
            case ProductCodeWL03:
                ret = R.drawable.wl01_grid;
                break;
            case ProductCodeWL02:
                ret = R.drawable.wl01_grid;
                break;
            case ProductCodeWL01:
                ret = R.drawable.wl01_grid;
                break;
            case ProductCode23:
                ret = R.drawable.wl07_grid;
                break;
            case ProductCode24:
                ret = R.drawable.wl01_grid;
                break;
            case ProductCode25:
                ret = R.drawable.wl01_grid;
                break;
            case ProductCodeWP01:
                ret = R.drawable.wp01_grid;
                break;
            case ProductCode91:
                ret = R.drawable.wp01_grid;
                break;
            case ProductCode92:
                ret = R.drawable.wp01_grid;
                break;
            case ProductCode93:
                ret = R.drawable.wp03_grid;
                break;
            case ProductCode94:
                ret = R.drawable.wp01_grid;
                break;
            case ProductCode95:
                ret = R.drawable.wp01_grid;
                break;
            case ProductCode96:
                ret = R.drawable.wp01_grid;
                break;
            default:
                ret = R.drawable.wt04_grid;
                break;
            }
        }
        return ret;
    }

    /**
     * Only sets the field locally; nothing is sent to the server.
     */
    public void setRoomId(String newRoomId) {
        roomId = newRoomId;
    }
    public String getRoomId() {
        return roomId;
    }
}
