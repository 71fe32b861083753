package hk.com.quavonex.netzhome.Fragment;

import UI.Layout_Tools.SeekArc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.androidquery.AQuery;

import hk.com.quavonex.netzhome.Api.QuavonexAPI;
import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.Model.NexusDevice;
import hk.com.quavonex.netzhome.R;

import org.json.JSONObject;

/**
 * "Setting" tab of a light. The hue ring, the presets, the white-light button and the brightness
 * bar set the light's colour, which is sent as soon as a change is finished. The value is the
 * same COLOR string a scene action uses: "02" + R + G + B + brightness + white, four hex digits
 * each, with R, G and B scaled from 0..255 to 0..22222.
 */
public class LightColorSetting extends DeviceSubScreenFragment implements QuavonexAPI.Callback {

    private final String TAG = this.getClass().getSimpleName();

    private ViewsHolder holder;
    private Context mContext;
    private NexusDevice device;
    private AQuery aq;
    private QuavonexAPI quavonexAPI;

    int red, green, blue, white;

    /**
     * White light at half brightness until the user picks a colour.
     */
    String value = "020000000000002B670000";

    /**
     * Preset colours, six-digit hex with '#'.
     */
    String color1 = "#FF0CA8", color2 = "#26BEC2", color3 = "#FFB300", color4 = "#00FF00";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId(), container, false);
        mContext = getContext();
        aq = new AQuery(mContext);
        quavonexAPI = new QuavonexAPI(aq, mContext, this);
        initView(view);
        return view;
    }

    protected int layoutId() {
        return R.layout.fragment_light_color;
    }

    /**
     * User-device ids of the lights the colour goes to, comma-separated; null sends nothing. The
     * light colour request takes user-device ids, so this one light's id is sent alone.
     */
    protected String lightIds() {
        if (device == null) {
            try {
                // Any exception here, including a missing "deviceID" argument, is only printed;
                // device then stays null and nothing is sent.
                device = DeviceManager.getSharedManager().getDeviceByID(getArguments().getString("deviceID"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return device == null ? null : device.user_device_id;
    }

    private void initView(View view) {
        holder = new ViewsHolder();
        holder.seekArc = (SeekArc) view.findViewById(R.id.fragment_light_color_seekArc);
        holder.seekBar = (SeekBar) view.findViewById(R.id.fragment_light_color_seekBar);
        holder.whiteLight = (ImageView) view.findViewById(R.id.fragment_light_color_white_light);
        holder.currentColor = (ImageView) view.findViewById(R.id.fragment_light_color_current);
        holder.preset1 = (ImageView) view.findViewById(R.id.preset_color_button1);
        holder.preset2 = (ImageView) view.findViewById(R.id.preset_color_button2);
        holder.preset3 = (ImageView) view.findViewById(R.id.preset_color_button3);
        holder.preset4 = (ImageView) view.findViewById(R.id.preset_color_button4);

        // The ring shows the hue wheel, progress 0..1535. Its width scales with the screen: 5% of
        // the width, with twice that as padding so the thumb fits.
        holder.seekArc.RGBMode(true);
        holder.seekArc.setThumbVisible(false);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int arcWidth = (int) (dm.widthPixels * 0.05f);
        holder.seekArc.setArcWidth(arcWidth);
        holder.seekArc.setPadding(arcWidth * 2, arcWidth * 2, arcWidth * 2, arcWidth * 2);
        holder.seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                progressToRGB(progress);
                setRGBValue();
                setThumbColor();
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
                seekArc.setThumbVisible(true);
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
                sendColor();
            }
        });

        // Brightness runs 0..22222, the same scale as the colour channels, and starts halfway.
        holder.seekBar.setMax(22222);
        holder.seekBar.setProgress(11111);
        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setRGBValue();
                sendColor();
            }
        });

        holder.whiteLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All-zero RGB is the white-light state.
                red = 0;
                green = 0;
                blue = 0;
                white = 0;
                holder.seekArc.setThumbVisible(false);
                setRGBValue();
                sendColor();
            }
        });

        initPreset(holder.preset1, color1);
        initPreset(holder.preset2, color2);
        initPreset(holder.preset3, color3);
        initPreset(holder.preset4, color4);

        setRGBValue();
    }

    private void initPreset(ImageView preset, final String color) {
        preset.setImageResource(R.drawable.circle_preset_color);
        preset.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
        preset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHexStringToRGB(color);
                white = 0;
                holder.seekArc.setThumbVisible(false);
                setRGBValue();
                sendColor();
            }
        });
    }

    /**
     * Maps a hue-wheel position onto RGB in six 256-step segments covering 0..1535.
     */
    private void progressToRGB(int progress) {
        white = 0;
        if (progress < 256) {
            red = 255;
            green = progress % 256;
            blue = 0;
        } else if (progress < 512) {
            green = 255;
            red = 255 - progress % 256;
            blue = 0;
        } else if (progress < 768) {
            green = 255;
            blue = progress % 256;
            red = 0;
        } else if (progress < 1024) {
            blue = 255;
            red = 0;
            green = 255 - progress % 256;
        } else if (progress < 1280) {
            red = progress % 256;
            green = 0;
            blue = 255;
        } else if (progress < 1536) {
            red = 255;
            green = 0;
            blue = 255 - progress % 256;
        }
    }

    /**
     * Scales a 0..255 channel onto 0..22222 as four upper-case hex digits; 255 gives "56CE".
     */
    private String getHexColorString(int colorValue) {
        float realvalue = (float) colorValue / 255 * 22222;
        return String.format("%04X", ((int) realvalue) & 0xffff);
    }

    private String getHexString(int value) {
        return String.format("%04X", (0xffff & value));
    }

    /**
     * Builds the 22-character value and shows the colour in the centre circle. Black (all
     * channels 0) is the white light and is shown as the plain white circle.
     */
    private void setRGBValue() {
        value = "02" + getHexColorString(red) + getHexColorString(green) + getHexColorString(blue) + getHexString(holder.seekBar.getProgress()) + getHexString(white);
        if (red == 0 && green == 0 && blue == 0) {
            holder.currentColor.setColorFilter(null);
        } else {
            holder.currentColor.setColorFilter(Color.argb(255, red, green, blue), PorterDuff.Mode.DST_ATOP);
        }
        Log.v(TAG, value);
    }

    private void setThumbColor() {
        // The oval's bounds are centred on the origin, so the thumb is drawn centred on the arc
        // point.
        ShapeDrawable shape = new ShapeDrawable(new OvalShape());
        shape.setIntrinsicHeight(35);
        shape.setIntrinsicWidth(35);
        shape.setBounds(new Rect(-35, -35, 35, 35));
        shape.getPaint().setColor(Color.rgb(red, green, blue));
        holder.seekArc.setThumbImage(shape);
    }

    /**
     * Accepts "#RRGGBB" or "RRGGBB".
     */
    private void setHexStringToRGB(String value) {
        value = value.replaceAll("#", "");
        if (value.length() == 6) {
            red = Integer.parseInt(value.substring(0, 2), 16);
            green = Integer.parseInt(value.substring(2, 4), 16);
            blue = Integer.parseInt(value.substring(4, 6), 16);
        }
    }

    private void sendColor() {
        String ids = lightIds();
        if (ids != null) {
            quavonexAPI.multiLightControl(ids, value);
        }
    }

    @Override
    public void onSuccess(QuavonexAPI.QuavonexAPICallback successCode) {
        switch (successCode) {
            case onMultiLightColorControl:
                Log.v(TAG, "colour set");
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccessWithJson(QuavonexAPI.QuavonexAPICallback successCode, JSONObject resData) {
    }

    @Override
    public void onFail(QuavonexAPI.QuavonexAPICallback failCode) {
    }

    @Override
    public String getTitle() {
        // Depends on mContext, which is set only in onCreateView.
        return mContext.getString(R.string.Setting);
    }

    @Override
    public SubScreenType getType() {
        return SubScreenType.SubScreenLightColor;
    }

    private class ViewsHolder {
        SeekArc seekArc;
        SeekBar seekBar;
        ImageView whiteLight, currentColor;
        ImageView preset1, preset2, preset3, preset4;
    }
}
