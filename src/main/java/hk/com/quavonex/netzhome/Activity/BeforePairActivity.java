package hk.com.quavonex.netzhome.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;

import hk.com.quavonex.netzhome.R;

import java.util.Locale;

/**
 * First step of adding a device, opened by the device grid's add button. It shows a short
 * instruction and leads to PairActivity. It stays open under the pairing screens, and
 * SmartConfigActivity closes it through getInstance() once pairing succeeds.
 */
public class BeforePairActivity extends LocalizationActivity {

    private static BeforePairActivity instance;

    Context mContext;
    TextView backBtn;
    Button nextBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_before_pair);
        mContext = this;
        instance = this;

        backBtn = (TextView) findViewById(R.id.before_pair_backBtn);
        nextBtn = (Button) findViewById(R.id.before_pair_nextBtn);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished, so it is still there for SmartConfigActivity to
                // close.
                Intent intent = new Intent(mContext, PairActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Locale locale = getCurrentLanguage();
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * The last created instance, kept the way MenuActivity.getInstance() keeps its own.
     */
    public static BeforePairActivity getInstance() {
        return instance;
    }
}
