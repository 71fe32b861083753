/*
 * Shows a guide screen of image buttons, each of which opens a web page or closes the screen.
 * onCreate looks up each image in the layout and registers this activity as its click listener.
 * onClick then picks the action from the clicked view's id. Guide images hand a fixed URL to
 * goWebView, which starts another app to show it, and the back image calls finish.
 */
package hk.com.quavonex.netzhome.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import hk.com.quavonex.netzhome.R;

public class UserInstructionActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Each field is filled in onCreate and stays null if the layout has no view with the matching
     * id.
     */
    ImageView motion;
    ImageView door;
    ImageView socket;
    ImageView group;
    ImageView backBtn;
    ImageView scene;
    ImageView wifi_eye_rotative;
    ImageView wifi_eye_outdoor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_instruction);
        motion = (ImageView)findViewById(R.id.userGuide_motion);
        door = (ImageView)findViewById(R.id.userGuide_door);
        socket = (ImageView)findViewById(R.id.userGuide_socket);
        group = (ImageView)findViewById(R.id.userGuide_group);

        backBtn = (ImageView)findViewById(R.id.userGuide_back);
        scene = (ImageView)findViewById(R.id.userGuide_scene);
        wifi_eye_rotative = (ImageView)findViewById(R.id.userGuide_wifi_eye_rotative);
        wifi_eye_outdoor = (ImageView)findViewById(R.id.userGuide_wifi_eye_outdoor);

        // These null checks let the code run with a layout that lacks some of the images; a
        // missing image simply gets no listener.
        if(motion != null){
            motion.setOnClickListener(this);
        }

        if(door != null){
            door.setOnClickListener(this);
        }
        if(socket != null){
            socket.setOnClickListener(this);
        }


        if(group != null){
            group.setOnClickListener(this);
        }

        if(backBtn != null){
            backBtn.setOnClickListener(this);
        }


        if(scene != null){
            scene.setOnClickListener(this);
        }

        if(wifi_eye_rotative!=null){
            wifi_eye_rotative.setOnClickListener(this);
        }

        if(wifi_eye_outdoor!=null){
            wifi_eye_outdoor.setOnClickListener(this);
        }
    }

    /**
     * The ACTION_VIEW intent lets the system pick any app that handles the URL; if none is
     * installed, startActivity throws ActivityNotFoundException.
     */
    private void goWebView(String url){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    @Override
    public void onClick(View v) {

        // One listener serves every image, so the view id selects the action; an id not listed
        // here falls to default and does nothing.
        switch(v.getId()){
            case R.id.userGuide_motion:
                goWebView("http://www.shop.example/page+gamme+connectee/video+wifisensor+motion");
                break;
            case R.id.userGuide_door:
                goWebView("http://www.shop.example/page+gamme+connectee/video+wifisensor+door+window");
                break;
            case R.id.userGuide_socket:
                goWebView("http://www.shop.example/page+gamme+connectee/video+wifiPlug");
                break;
            case R.id.userGuide_group:
                goWebView("http://www.shop.example/page+gamme+connectee/video+fonction+groupe");
                break;
            case R.id.userGuide_scene:
                goWebView("http://www.shop.example/page+gamme+connectee/video+fonction+scene");
                break;
            case R.id.userGuide_back:
                // finish closes this screen and shows whichever activity is below it on the back
                // stack.
                finish();
                break;
            case R.id.userGuide_wifi_eye_rotative:
                goWebView("http://www.shop.example/page+gamme+connectee/video+wifieye+rotative");
                break;
            case R.id.userGuide_wifi_eye_outdoor:
                goWebView("http://www.shop.example/page+gamme+connectee/video+wifieye+outdoor");
                break;
            default:
                break;
        }
    }
}
