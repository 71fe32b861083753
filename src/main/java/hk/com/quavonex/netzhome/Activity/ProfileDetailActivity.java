/*
 * Shows the signed-in user's profile (email, editable nickname and a round profile picture) and
 * lets the user change the nickname and the picture. On create it fills the fields from values
 * stored through SPUtils and shows a default picture. It then asks the server for the user's
 * details and swaps in the thumbnail, read from the disk cache under CACHE_PATH or downloaded in
 * the background and cached there. Tapping the picture starts a chain that runs through
 * onActivityResult and onRequestPermissionsResult: pick an image, ask for read permission if
 * needed, crop it square, then upload it. mCropImageUri holds the picked image while the
 * permission prompt is open.
 */
package hk.com.quavonex.netzhome.Activity;

import UI.Layout_Tools.RoundedImageView;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.theartofdev.edmodo.cropper.CropImage;

import hk.com.quavonex.netzhome.Model.Common;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.common.API_Resources;
import hk.com.quavonex.netzhome.common.AppContext;
import hk.com.quavonex.netzhome.common.ImageUtils;
import hk.com.quavonex.netzhome.common.StringUtils;
import hk.com.quavonex.netzhome.utils.SPUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public class ProfileDetailActivity extends LocalizationActivity implements View.OnClickListener {
    ImageView profilePic, editUsername;
    EditText username;
    TextView email;
    LinearLayout resetPass;
    ImageView back;
    Context mContext;
    AQuery aq;
    /**
     * Downloaded thumbnails are cached as flat files in this one directory. The file name is
     * derived from the server's relative URL, so a cached file is reused as long as the server
     * keeps returning the same path.
     */
    private static final String CACHE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.netzHome/pic/";
    /**
     * Request code for crop image permissions request.
     */
    private static final int PERMISSION_REQUEST_CODE = 201;
    /**
     * Request code for pick image chooser.
     */
    private static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    /**
     * Request code for crop quick result.
     */
    private static final int CROP_QUICK_RESULT_REQUEST_CODE = 203;
    /**
     * The result of pick image that is waiting to be cropped after permissions granted.
     */
    private Uri mCropImageUri;

    /**
     * The default picture set in initView stays visible until getUserThumbnail's asynchronous
     * reply replaces it, so initView must run first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_detail);
        mContext = this;
        aq = new AQuery(mContext);
        initView();
        getUserThumbnail();
    }

    /**
     * Binds the views, wires listeners and fills in the email and nickname from stored values
     * under the keys "USERNAME" and "NICKNAME".
     */
    private void initView() {
        profilePic = (ImageView) findViewById(R.id.profile_detail_pic);
        editUsername = (ImageView) findViewById(R.id.profile_detail_editUsername);
        username = (EditText) findViewById(R.id.profile_detail_name);
        email = (TextView) findViewById(R.id.profile_detail_email);
        resetPass = (LinearLayout) findViewById(R.id.profile_detail_resetPass);
        back = (ImageView) findViewById(R.id.profile_detail_back);

        profilePic.setOnClickListener(this);
        editUsername.setOnClickListener(this);
        back.setOnClickListener(this);
        // Keeps the edit icon in step with the field's enabled state whenever focus moves.
        username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                setEditImage();
            }
        });
        username.getViewTreeObserver().
                addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // removeOnGlobalLayoutListener exists only from API 16, which is
                                // the first level above ICE_CREAM_SANDWICH_MR1. Older devices use
                                // the deprecated removeGlobalOnLayoutListener, so the listener
                                // runs once either way.
                                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                    username.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    username.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }
                            }
                        }
                );


        resetPass.setOnClickListener(this);
        email.setText(SPUtils.getString(mContext, "USERNAME"));
        username.setText(SPUtils.getString(mContext, "NICKNAME"));
        // Clears focus so the nickname field is not focused when the screen opens.
        getWindow().getDecorView().clearFocus();
        Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.profile_pic);
        // Shows the bundled default picture cropped to a 200-pixel round bitmap, the same size
        // used for every later picture.
        profilePic.setImageBitmap(RoundedImageView.getCroppedBitmap(bm, 200));

    }

    /**
     * A tick icon means the field is in edit mode and the next tap saves; the grey pencil means
     * the next tap starts editing.
     */
    void setEditImage() {
        this.editUsername.setImageDrawable(getResources().getDrawable(username.isEnabled() ? R.drawable.select_tick : R.drawable.edit_grey));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the language chosen through LocalizationActivity to the default Locale and the
        // base context's resources on every resume. Strings loaded afterwards then follow that
        // language.
        Locale locale = getCurrentLanguage();
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_detail_back:
                onBackPressed();
                break;
            case R.id.profile_detail_pic: {
                startPickImageChooser();
                break;
            }
            case R.id.profile_detail_name: {
                Log.v("username", "onclick");
                username.requestFocus();

                setEditImage();
                break;
            }
            // The icon acts as a two-state toggle. When the field is enabled it sends the current
            // text to the server. When it is disabled it enables the field so the user can type.
            case R.id.profile_detail_editUsername:
                if (username.isEnabled()) {
                    API_Resources.setUserNickName(aq, SPUtils.getString(mContext, "USERID"), username.getText().toString(), new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            super.callback(url, object, status);
                            try {
                                Log.v("object", object.toString());
                                // Only resCode "200" leaves edit mode. Any other code shows a
                                // toast and keeps the field enabled so the user can retry. If the
                                // callback gets no JSON object, the exception from
                                // object.toString() is caught and nothing changes.
                                switch (object.getString("resCode")) {
                                    case "200":
                                        username.setEnabled(false);
                                        // Stores the nickname the server returned, not the typed
                                        // text, so later screens show whatever the server
                                        // accepted.
                                        SPUtils.putString(mContext, "NICKNAME", object.getJSONObject("resData").getString("nickname"));
                                        setEditImage();
                                        break;
                                    default:
                                        Toast.makeText(mContext, R.string.uploadFail, Toast.LENGTH_LONG).show();
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    username.setEnabled(true);
                    username.requestFocus();
                    // Puts the cursor after the last character so typing appends to the current
                    // nickname.
                    username.setSelection(username.getText().length());
                    setEditImage();
                }
                break;
            case R.id.profile_detail_resetPass:
                Intent intent = new Intent(mContext, ResetPasswordActivity.class);
                // Passes "Menu" under the "Activity" extra to tell ResetPasswordActivity where it
                // was opened from.
                intent.putExtra("Activity", "Menu");
                startActivity(intent);
                break;
        }
    }


    /**
     * Fetches the user's details and updates profilePic only for resCode "200" with a usable
     * thumbnail path. Any other reply leaves the default picture in place.
     */
    void getUserThumbnail() {
        API_Resources.getUserInformation(aq, SPUtils.getString(mContext, "USERID"), new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                super.callback(url, object, status);
                try {
                    Log.v("object", object.toString());
                    switch (object.getString("resCode")) {
                        case "200":
                            final String imagePath = object.getJSONObject("resData").getString("thumbnail_relative_url");
                            // org.json's getString turns a JSON null into the text "null", so both
                            // that text and an empty string mean the user has no thumbnail.
                            if (!imagePath.equals("null") && !imagePath.isEmpty()) {
                                // Slashes, '?' and '=' become underscores so the URL path fits in
                                // one file name. For example, "user/12/pic.png?v=3" is saved as
                                // "user_12_pic.png_v_3".
                                final String savePath = CACHE_PATH + imagePath.replace("/", "_").replace("?", "_").replace("=", "_");
                                File f = new File(savePath);
                                // A cached file is shown directly without contacting the image
                                // host.
                                if (f.exists()) {
                                    Bitmap bm = BitmapFactory.decodeFile(savePath);
                                    profilePic.setImageBitmap(RoundedImageView.getCroppedBitmap(bm, 200));
                                } else {
                                    // download the thumbnail, cache it on disk and show it
                                    new AsyncTask<String, String, String>() {
                                        @Override
                                        protected String doInBackground(String[] params) {
                                            Bitmap finalBitmap;
                                            InputStream in = null;
                                            try {
                                                // Creates the cache directory and any missing
                                                // parents before the first write.
                                                File cachePath = new File(CACHE_PATH);
                                                if (!cachePath.exists()) {
                                                    cachePath.mkdirs(); // don't forget to make the directory recursive.
                                                    Log.v("make dir", "make dir");
                                                }


                                                URL url = new URL("https://images.sample-app.example/" + imagePath);
                                                in = url.openStream();
                                                finalBitmap = BitmapFactory.decodeStream(in);
                                                // Data that is no picture is neither cached nor shown.
                                                if (finalBitmap == null) {
                                                    throw new IOException("not a picture: " + imagePath);
                                                }

                                                // The file is written only after a bitmap decoded
                                                // successfully, so the cache never holds an
                                                // unreadable entry from this path.
                                                OutputStream fOutputStream = new FileOutputStream(savePath);
                                                try {

                                                    finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOutputStream);
                                                    // The download runs off the main thread, so the view
                                                    // update is posted back to the UI thread.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            profilePic.setImageBitmap(RoundedImageView.getCroppedBitmap(finalBitmap, 200));
                                                        }
                                                    });

                                                } finally {
                                                    fOutputStream.close();
                                                }
                                            } catch (MalformedURLException e) {
                                                e.printStackTrace();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            } finally {
                                                try {
                                                    if (in != null) {
                                                        in.close();
                                                    }
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            return null;
                                        }
                                    }.execute();
                                }
                            }

                            break;

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Handles the picked image (starting the crop, after asking for storage permission if needed)
     * and the crop result (uploading the cropped image).
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // handle result of pick image chooser
        if (resultCode == Activity.RESULT_OK) {
            // Both request codes are checked only for RESULT_OK, so a cancelled pick or crop does
            // nothing.
            if (requestCode == PICK_IMAGE_CHOOSER_REQUEST_CODE) {
                Uri imageUri = CropImage.getPickImageResultUri(this, intent);

                // For API >= 23 we need to check specifically that we have permissions to read external storage.
                if (
                        CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                    // request permissions and handle the result in onRequestPermissionsResult()
                    mCropImageUri = imageUri;
                    // The permission result arrives in onRequestPermissionsResult, which resumes
                    // the crop from mCropImageUri.
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                    Log.v("crop", "requestPer");
                } else {
                    // no permissions required or already granted, can start crop image activity
                    startCropImageActivity(imageUri);
                    Log.v("crop", "start");
                }
            }
            // The crop result is handled under this code. Its file path is passed to
            // uploadNewPhoto.
            if (requestCode == CROP_QUICK_RESULT_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(intent);
                Uri resultUri = result.getUri();
                File file = new File(resultUri.getPath());
                uploadNewPhoto(resultUri.getPath(), file);
                Log.v("crop", "upload");

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Crops only if a picked image is waiting and the first requested permission was
            // granted. A denial or an empty result array ends the flow silently.
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // required permissions granted, start crop image activity
                startCropImageActivity(mCropImageUri);
            }
        }
    }

    /**
     * Start pick image activity with chooser.
     */
    private void startPickImageChooser() {
        CropImage.startPickImageActivity(this);
    }

    /**
     * Start crop image activity for the given image.
     */
    private void startCropImageActivity(Uri imageUri) {
        // Asks the cropper for a 1:1 image of 200 by 200 pixels, the size the upload path loads it
        // at.
        CropImage.activity(imageUri).setRequestedSize(200, 200).setAspectRatio(1, 1).start(this);
    }

    /**
     * Runs the whole upload on a background thread: it loads a 200-by-200 thumbnail from the
     * cropped file, uploads the file, and updates the picture only if the server reply passes
     * checkSuccess.
     */
    private void uploadNewPhoto(final String imagePath, final File imageFile) {
        new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String[] params) {
                Bitmap roundedCornerBitmap = null;
                // A missing path or file leaves the bitmap null, so nothing is uploaded.
                if (!StringUtils.isEmpty(imagePath) && imageFile.exists()) {
                    roundedCornerBitmap = ImageUtils.loadImgThumbnail(imagePath, 200, 200);
                } else {
                    Log.e("crop", "Image File not exist!!!");
                }

                if (roundedCornerBitmap != null) {
                    try {
                        AppContext ac = (AppContext) getApplicationContext();
                        // Sends the original cropped file, not the loaded thumbnail, for the user
                        // in Common.UserID. The call blocks, which is why it runs in
                        // doInBackground.
                        String res = ac.updateProfilePic(imageFile, Common.UserID);

                        JSONObject jsonObject = new JSONObject(res);
                        // A reply that parses but does not pass checkSuccess is only logged. The
                        // old picture stays and no toast appears.
                        if (API_Resources.checkSuccess(jsonObject)) {
                            final Bitmap bitmap = roundedCornerBitmap;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    profilePic.setImageBitmap(RoundedImageView.getCroppedBitmap(bitmap, 200));

                                }
                            });
                        }
                        Log.i("crop", "return: " + res);

                    } catch (Exception e) {
                        // Any exception, including a reply that is not valid JSON, shows the
                        // upload-failed toast on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, R.string.uploadFail, Toast.LENGTH_SHORT).show();
                            }
                        });
                        e.printStackTrace();
                    }
                } else {
                    Log.e("crop", "load image error");
                }
                return null;
            }
        }.execute();
    }
}
