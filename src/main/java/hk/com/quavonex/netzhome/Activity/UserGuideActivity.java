/*
 * Shows a user guide screen with four tappable topic sections and an embedded YouTube video. All
 * four sections share the activity's onClick, which picks a topic keyword from the view ID and
 * opens WebViewActivity with that keyword. The player is set up with a fixed video ID and the JS
 * API enabled, then started.
 */
package hk.com.quavonex.netzhome.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.jaedongchicken.ytplayer.YoutubePlayerView;
import com.jaedongchicken.ytplayer.model.YTParams;

import hk.com.quavonex.netzhome.R;

public class UserGuideActivity extends AppCompatActivity implements View.OnClickListener {
    LinearLayout sensor,socket,light,camera;
    YoutubePlayerView youtubePlayerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);
        sensor = (LinearLayout) findViewById(R.id.userGuide_sensor);
        socket = (LinearLayout) findViewById(R.id.userGuide_socket);
        light = (LinearLayout) findViewById(R.id.userGuide_light);
        camera = (LinearLayout) findViewById(R.id.userGuide_camera);

        // Sections missing from the layout are left without a listener, and the rest of the screen
        // still works.
        if(sensor!=null){
            sensor.setOnClickListener(this);
        }

        if(socket!=null){
            socket.setOnClickListener(this);
        }

        if(light!=null){
            light.setOnClickListener(this);
        }

        if(camera!=null){
            camera.setOnClickListener(this);
        }

        youtubePlayerView = (YoutubePlayerView)this.findViewById(R.id.youtubePlayerView);
        YTParams ytParams = new YTParams();
        // Turns on the player's JavaScript API so that the listener callbacks can receive player
        // events.
        ytParams.setEnablejsapi(1);

        youtubePlayerView.setAutoPlayerHeight(this);

        //To play single video, use this method with video ID for first parameter.
        youtubePlayerView.initialize("z-ipuTTwoZI",
                ytParams, new YoutubePlayerView.YouTubeListener() {
                    @Override
                    public void onReady() {
                    }

                    @Override
                    public void onStateChange(YoutubePlayerView.STATE state) {

                    }

                    @Override
                    public void onPlaybackQualityChange(String s) {

                    }

                    @Override
                    public void onPlaybackRateChange(String s) {

                    }

                    @Override
                    public void onError(String s) {

                    }

                    @Override
                    public void onApiChange(String s) {

                    }

                    @Override
                    public void onCurrentSecond(double v) {

                    }

                    @Override
                    public void onDuration(double v) {

                    }

                    @Override
                    public void logs(String s) {

                    }
                });

        youtubePlayerView.pause();
        youtubePlayerView.play();
    }

    private void goWebView(String url){
        Intent intent = new Intent(UserGuideActivity.this, WebViewActivity.class);
        // Passes a topic keyword such as "sensor" under the "url" extra, not a full address.
        intent.putExtra("url", url);
        startActivity(intent);
    }



    @Override
    public void onClick(View v) {
        // IDs not listed here fall through and do nothing.
        switch (v.getId()){
            case R.id.userGuide_sensor:
                goWebView("sensor");
                break;

            case R.id.userGuide_socket:
                goWebView("socket");
                break;

            case R.id.userGuide_light:
                goWebView("light");
                break;

            case R.id.userGuide_camera:
                goWebView("camera");
                break;
        }
    }
}
