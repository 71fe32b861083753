/*
 * Shows the pairing instructions for a device and passes the pairing data on to
 * SmartConfigActivity. onCreate reads deviceID, pairSSID and pairPW from the launching intent,
 * picks the instruction image from two digits of the device ID, and wires a factory-reset toggle.
 * The start button forwards those values together with the toggle state, then closes this screen
 * without a transition. When launched from PairActivity's checkUDID, the ID has 15 characters, so
 * the digits used for the image exist.
 */
package hk.com.quavonex.netzhome.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;

import hk.com.quavonex.netzhome.R;

import java.util.Locale;

public class PairInstructionActivity extends LocalizationActivity {
    Context mContext;

    Bundle bundle;
    String deviceID;
    String SSID;
    String PW;
    LinearLayout linearLayout;
    ImageView wps;
    ImageView instruction;
    Button startPair;
    ImageView backBtn;
    AppCompatRadioButton factoryResetButton;
    /**
     * Starts false on each creation and is flipped only by the factory-reset button; start_to_pair
     * sends its value at the time of the tap.
     */
    boolean factoryReset;

    private View.OnClickListener start_to_pair = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Forwards the values exactly as read from the launching intent in onCreate, then
            // finishes, so going back from SmartConfigActivity skips this screen.
            Intent intent = new Intent(PairInstructionActivity.this, SmartConfigActivity.class);
            intent.putExtra("deviceID", deviceID);
            intent.putExtra("pairSSID", SSID);
            intent.putExtra("pairPW", PW);
            intent.putExtra("factoryReset", factoryReset);
            PairInstructionActivity.this.startActivity(intent);
            overridePendingTransition(0, 0);
            PairInstructionActivity.this.finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pair_page3);
        mContext = this;

        // An exception raised here is only printed, and the rest of the setup after that point is
        // skipped. Examples are an intent without extras, where getExtras returns null, or an ID
        // too short for getInstructionRes.
        try {

            linearLayout = (LinearLayout) findViewById(R.id.pair_Layout);
            startPair = (Button) findViewById(R.id.pairing_Btn);
            instruction = (ImageView) findViewById(R.id.pairing_instruction_image);
            wps = (ImageView) findViewById(R.id.pair_wps);
            backBtn = (ImageView) findViewById(R.id.pair_page2_backBtn2);

            if (getIntent() != null) {
                bundle = this.getIntent().getExtras();
                deviceID = bundle.getString("deviceID");
                SSID = bundle.getString("pairSSID");
                PW = bundle.getString("pairPW");
            }
            if (backBtn != null) {
                backBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PairInstructionActivity.this.finish();
                    }
                });
            }
            startPair.setOnClickListener(start_to_pair);
            if (wps != null) {
                // The WPS image is the same drawable whatever the current language.
                wps.setImageResource(R.drawable.wps_eng);
            }
            if (instruction != null) {
                // The image is chosen once, from the deviceID read just above, so the extras must
                // be in place before this line.
                instruction.setImageResource(getInstructionRes());
            }
            initRadioBtn();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // The chosen language is reapplied to the base context resources on each resume, as in
        // PairActivity.
        Locale locale = getCurrentLanguage();
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

    }

    @Override
    protected void onPause() {
        super.onPause();
    }


        // picks the instruction image from the device type digits of the ID
        private int getInstructionRes() {

            int res;
            // Uses characters 5 and 6 of the ID, e.g. ABCDE08XXXXXXXX gives 08 and the wt08 image.
            // Several codes share an image: 06 and 07; 20, 21 and 22; and 11, 91, 95 and 96. An ID
            // shorter than 7 characters throws here, which onCreate catches, leaving the image and
            // the radio button unset.
            switch (deviceID.substring(5, 7)) {
                case "06":
                    res = R.drawable.pair_instruction_wt06;
                    break;

                case "07":
                    res = R.drawable.pair_instruction_wt06;
                    break;

                case "08":
                    res = R.drawable.pair_instruction_wt08;
                    break;

                case "09":
                    res = R.drawable.pair_instruction_wt09;

                    break;
                case "10":
                    res = R.drawable.pair_instruction_wt10;
                    break;

                case "11":
                    res = R.drawable.pair_instruction_wp01;

                    break;
                case "12":
                    res = R.drawable.pair_instruction_wt12;
                    break;

                case "13":
                    res = R.drawable.pair_instruction_wt13;
                    break;

                case "14":
                    res = R.drawable.pair_instruction_wt14;
                    break;
                case "04":  res = R.drawable.pair_instruction_wt04;
                    break;

                case "05":
                    res = R.drawable.pair_instruction_wt05;
                    break;
                case "15":
                    res = R.drawable.pair_instruction_wt15;
                    break;
                case "17":
                    res = R.drawable.pair_instruction_wt17;
                    break;

                case "18":
                    res = R.drawable.pair_instruction_wt18;
                    break;

                case "19":
                    res = R.drawable.pair_instruction_wt19;
                    break;

                case "20":
                    res = R.drawable.pair_instruction_light;
                    break;
                case "21":
                    res = R.drawable.pair_instruction_light;
                    break;
                case "22":
                    res = R.drawable.pair_instruction_light;
                    break;

                case "23":
                    res = R.drawable.pair_instruction_wl07;
                    break;
                case "91":                 res = R.drawable.pair_instruction_wp01;
                    break;

                case "92":                 res = R.drawable.pair_instruction_wp02;
                    break;
                case "93":                 res = R.drawable.pair_instruction_wp03;
                    break;
                case "94":                 res = R.drawable.pair_instruction_wp04;
                    break;
                case "95":                 res = R.drawable.pair_instruction_wp01;
                    break;
                case "96":                 res = R.drawable.pair_instruction_wp01;
                    break;

                // Any code not listed, such as 16, falls back to the wt04 image.
                default:
                    res = R.drawable.pair_instruction_wt04;
            }
            return res;

        }

    /**
     * The toggle is kept by hand: each click flips factoryReset and forces the checked state to
     * match, so a second tap unchecks it, which a radio button does not do on its own.
     */
    private void initRadioBtn() {
        factoryResetButton = (AppCompatRadioButton) findViewById(R.id.pair_factory_reset_button);
        if(factoryResetButton != null){
            Log.v("factoryReset", "init");
            factoryResetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("factoryreset", "" + factoryReset);
                    factoryReset = !factoryReset;
                    factoryResetButton.setChecked(factoryReset);

                }
            });

        }
    }

}
