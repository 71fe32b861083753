/*
 * Base fragment for tag screens that holds their shared state: session values copied from the
 * fragment arguments by initArguments, one of edit, share, delete or normal mode, and a five-slot
 * button state array. Its empty methods are hooks that subclasses may override.
 */
package hk.com.quavonex.netzhome.Fragment;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

public class Tag_fragment_base extends Fragment {
    protected Arguments arguments;
    RecyclerView.RecycledViewPool mPool;
    protected boolean isFirstLoadData = true;

    boolean editMode,shareMode,deleteMode;
    /**
     * Replaced as a whole by updateBtn, which keeps the caller's array itself rather than a copy.
     */
    boolean[] btnArray = new boolean[5];


    public void isActive(boolean isActive) {

    }


        /*
        * Init Arguments, which are common using
        * */



    protected void initArguments() {
        arguments = new Arguments();
        // Missing keys give null, except APPINTERVAL, which falls back to "6000".
        arguments.UserId = getArguments().getString("USERID");
        arguments.Token = getArguments().getString("TOKEN");
        arguments.Username = getArguments().getString("USERNAME");
        arguments.Password = getArguments().getString("PASSWORD");
        arguments.AppInterval = getArguments().getString("APPINTERVAL", "6000");
        arguments.AppVersionCode = getArguments().getString("APPVERSION");
        arguments.SavedDeviceList = getArguments().getString("SAVED_DEVICE_LIST");

        arguments.deviceType = getArguments().getString("deviceType");
    }

    /**
     * Each mode setter leaves at most one of the three flags true; normalMode clears all three.
     */
    public void editMode(){
        this.editMode = true;
        this.shareMode = false;
        this.deleteMode = false;
    }
    public void shareMode(){
        this.editMode = false;
        this.shareMode = true;
        this.deleteMode = false;
    }
    public void deleteMode(){
        this.editMode = false;
        this.shareMode = false;
        this.deleteMode = true;
    }
    public void normalMode(){
        this.editMode = false;
        this.shareMode = false;
        this.deleteMode = false;
    }


    public void onBackPress(){
    }
    public void doneBtnClicked(){

    }


    public void updateBtn(boolean[] btnArray) {
        this.btnArray = btnArray;
    }



        /*
        * The common using variable class
        * */

    protected class Arguments {
        String UserId, Token, Username, Password, AppInterval, AppVersionCode, SavedDeviceList;
        String deviceType;
    }

}
