package hk.com.quavonex.netzhome.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;

import java.util.Locale;

import hk.com.quavonex.netzhome.R;

/**
 * Shows one web page: sign-up, user instructions, terms, about, or a user guide topic. The "url"
 * extra is either an address, or one of the topic keys "sensor", "socket", "light", "camera" sent
 * by UserGuideActivity, which is turned into that topic's guide page.
 */
public class WebViewActivity extends LocalizationActivity {

    /**
     * The guide pages live on the app's own server, one per topic key.
     */
    private static final String GUIDE_URL = "https://app.smarthome.example/site/guide/";

    WebView webView;
    TextView backBtn;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        backBtn = (TextView) findViewById(R.id.web_view_backBtn);
        webView = (WebView) findViewById(R.id.web_view);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The sign-up page is a form, so scripts are on; links open inside this screen.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        String url = null;
        Intent intent = getIntent();
        if (intent != null)
            url = intent.getStringExtra("url");
        url = getPageUrl(url);
        if (url != null)
            webView.loadUrl(url);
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
     * Maps a guide topic key to its page. Anything else is already an address and is returned as
     * it is.
     */
    private String getPageUrl(String url) {
        if (url == null)
            return null;
        switch (url) {
            case "sensor":
            case "socket":
            case "light":
            case "camera":
                return GUIDE_URL + url;
            default:
                return url;
        }
    }
}
