/*
 * Adds a home or edits an existing one, with a name and a picture. onCreate reads the extras,
 * loads the home when editing, picks a default picture by app ID, and then builds the views and
 * fills them in. A picture goes through the picker, an optional storage permission prompt, a 4:3
 * crop and importImage, which stores it as Base64 in base64_homeImage. Once that field is set,
 * showImage no longer replaces the displayed bitmap. Save checks the trimmed name, sends an add or
 * an update request, and onSuccess closes the screen when the server answers.
 */
package hk.com.quavonex.netzhome.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.androidquery.AQuery;
import com.theartofdev.edmodo.cropper.CropImage;

import hk.com.quavonex.netzhome.Api.QuavonexAPI;
import hk.com.quavonex.netzhome.Model.Common;
import hk.com.quavonex.netzhome.Model.PlaceGroup;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.common.ImageUtils;
import hk.com.quavonex.netzhome.common.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Adds a home (place group) or edits one: name and picture. Started with "isEdit" and, for
 * editing, "groupID".
 */
public class AddHomeActivity extends LocalizationActivity implements QuavonexAPI.Callback, View.OnClickListener {

    /**
     * Request code for the storage permission asked before cropping.
     */
    private static final int PERMISSION_REQUEST_CODE = 201;

    Context mContext;
    AQuery aq;
    QuavonexAPI quavonexAPI;
    ViewHolder viewHolder;
    /**
     * False unless the extra "isEdit" is present and true; this decides between the add and update
     * requests and sets the title.
     */
    boolean isEdit;
    /**
     * Read from the extras only when isEdit is true. It is also used to look up the home and to
     * request its picture.
     */
    String groupID;
    /**
     * The home being edited, from the list the home settings screen loaded. Null when adding.
     */
    PlaceGroup currentHome;
    /**
     * Base64 JPEG of the newly picked picture. Null while no new picture was picked, so the old
     * one is kept.
     */
    String base64_homeImage;
    /**
     * Holds the picked image while the permission dialog is open, so onRequestPermissionsResult
     * can start the crop afterwards.
     */
    Uri mCropImageUri;
    /**
     * Default picture shown before any cached or newly picked picture replaces it.
     */
    int imageResId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_home);
        mContext = this;
        aq = new AQuery(mContext);
        // Passing this as the callback routes the request results to onSuccess, onSuccessWithJson
        // and onFail below.
        quavonexAPI = new QuavonexAPI(aq, mContext, this);

        // Must run before the isEdit check below, because that check relies on isEdit and groupID
        // being set here.
        getExtras();

        if (isEdit) {
            try {
                // A NullPointerException from the lookup is caught and leaves currentHome null, so
                // the check below closes the screen.
                currentHome = quavonexAPI.getPlaceByID(groupID);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (currentHome == null) {
                finish();
                // The return stops onCreate before initView and initHome, which would otherwise
                // read views of a finishing screen.
                return;
            }
        }

        switch (Common.AppID) {
            case "112":
            case "115":
                imageResId = R.drawable.home_background;
                break;
            default:
                imageResId = R.drawable.device_background;
                break;
        }

        // initView creates viewHolder, and initHome writes into it, so this order is required.
        initView();
        initHome();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the localization library's chosen language to the default locale and the base
        // context's resources, so text loaded after a resume uses that language.
        Locale locale = getCurrentLanguage();
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    private void getExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                isEdit = bundle.getBoolean("isEdit", false);
                if (isEdit) {
                    groupID = bundle.getString("groupID");
                }
            }
        }
    }

    private void initView() {
        // The holder is reused if it already exists, and its view references are refreshed.
        if (viewHolder == null)
            viewHolder = new ViewHolder();
        viewHolder.backBtn = (TextView) findViewById(R.id.add_home_backBtn);
        viewHolder.saveBtn = (TextView) findViewById(R.id.add_home_saveBtn);
        viewHolder.title = (TextView) findViewById(R.id.add_home_title);
        viewHolder.imageView = (ImageView) findViewById(R.id.add_home_image);
        viewHolder.takePhoto = (TextView) findViewById(R.id.add_home_takePhoto);
        viewHolder.name_edit = (EditText) findViewById(R.id.add_home_name);

        viewHolder.backBtn.setOnClickListener(this);
        viewHolder.saveBtn.setOnClickListener(this);
        viewHolder.takePhoto.setOnClickListener(this);
        viewHolder.imageView.setOnClickListener(this);

        viewHolder.title.setText(isEdit ? R.string.home_addHome_edit : R.string.home_addHome_add);
    }

    /**
     * Shows the home's current name and picture when editing; the default picture when adding.
     */
    private void initHome() {
        // Set first so the screen has a picture even when the home has none or its file fails to
        // decode.
        viewHolder.imageView.setImageResource(imageResId);
        if (isEdit && currentHome != null) {
            viewHolder.name_edit.setText(currentHome.getName());
            // Puts the cursor after the existing name rather than at its start.
            viewHolder.name_edit.setSelection(viewHolder.name_edit.getText().length());

            String path = currentHome.getImage();
            if (path != null) {
                if (new File(path).exists()) {
                    showImage(path);
                } else {
                    // The picture is not cached yet. The view request writes it to the same path
                    // and answers with onViewPlace.
                    quavonexAPI.viewPlaceGroup(groupID);
                }
            }
        }
    }

    /**
     * Decodes the file off the main thread. AsyncTask runs its tasks one after another, so a
     * picture that the view request is still writing is complete before this reads it.
     */
    private void showImage(final String path) {
        new AsyncTask<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                if (new File(path).exists())
                    return ImageUtils.loadImgThumbnail(path, 480, 360);
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // The base64_homeImage check keeps a picture the user picked while this decode was
                // running from being covered by the older one.
                if (bitmap != null && base64_homeImage == null)
                    viewHolder.imageView.setImageBitmap(bitmap);
            }
        }.execute();
    }

    private void saveHome() {
        // Trimmed in the same way as validateHomeName, so the name that is sent is the one that
        // was checked.
        String name = viewHolder.name_edit.getText().toString().trim();
        if (isEdit) {
            quavonexAPI.updatePlaceGroup(groupID, name, base64_homeImage);
        } else {
            quavonexAPI.addPlaceGroup(name, base64_homeImage);
        }
    }

    private boolean validateHomeName() {
        // The length is counted after trimming. For example, "   " counts as 0 and is rejected,
        // and " Home " counts as 4.
        int length = viewHolder.name_edit.getText().toString().trim().length();
        if (length < 1 || length > 20) {
            viewHolder.name_edit.setError(getResources().getString(R.string.device_name_invalid));
            return false;
        }
        return true;
    }

    @Override
    public void onSuccess(QuavonexAPI.QuavonexAPICallback successCode) {
        switch (successCode) {
            case onAddPlace:
                // The home settings screen lists the homes again when it comes back to the front.
                finish();
                break;
            case onUpdatePlace:
                // Only updates show a toast. Adding finishes silently.
                Toast.makeText(mContext, R.string.room_detail_update_success, Toast.LENGTH_SHORT).show();
                finish();
                break;
            case onViewPlace:
                // Reads the path again from currentHome, because the view request has now written
                // the file there.
                if (currentHome != null && currentHome.getImage() != null)
                    showImage(currentHome.getImage());
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccessWithJson(QuavonexAPI.QuavonexAPICallback successCode, JSONObject jsonObject) {

    }

    @Override
    public void onFail(QuavonexAPI.QuavonexAPICallback failCode) {

    }

    @Override
    public void onClick(View v) {
        // Both the picture and the "take photo" text open the same picker.
        switch (v.getId()) {
            case R.id.add_home_backBtn:
                finish();
                break;
            case R.id.add_home_saveBtn:
                if (validateHomeName())
                    saveHome();
                break;
            case R.id.add_home_image:
            case R.id.add_home_takePhoto:
                CropImage.startPickImageActivity(this);
                break;
        }
    }

    /**
     * Pick, then (after the storage permission if it is needed) crop, then import.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled pick or crop, are ignored, and the
        // current picture stays.
        if (resultCode == AppCompatActivity.RESULT_OK) {
            if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
                Uri imageUri = CropImage.getPickImageResultUri(this, data);
                // When reading the picked URI needs the storage permission, the crop waits for the
                // permission answer. Otherwise it starts at once.
                if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                    mCropImageUri = imageUri;
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                } else {
                    startCropImageActivity(imageUri);
                }
            }
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                Uri resultUri = result.getUri();
                // The cropped file's path is passed both as a string and as a File. importImage
                // checks both before decoding.
                importImage(resultUri.getPath(), new File(resultUri.getPath()));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // If the permission is denied or the result is empty, nothing happens, and the picture
            // stays as it was.
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(mCropImageUri);
            }
        }
    }

    /**
     * 4:3, the shape of the home picture on the rooms tab.
     */
    private void startCropImageActivity(Uri imageUri) {
        CropImage.activity(imageUri)
                .setAspectRatio(4, 3)
                .start(this);
    }

    /**
     * Shows the cropped picture and keeps it as Base64 for the save request.
     */
    private void importImage(final String imagePath, final File imageFile) {
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                Bitmap image = null;
                // The picture is decoded as a thumbnail bounded by 480 by 360, the same bounds
                // showImage uses for the cached picture.
                if (!StringUtils.isEmpty(imagePath) && imageFile.exists()) {
                    image = ImageUtils.loadImgThumbnail(imagePath, 480, 360);
                } else {
                    Log.e("crop", "Image File not exist!!!");
                }

                if (image != null) {
                    final Bitmap homeImage = image;
                    final String encoded = getEncoded64ImageStringFromBitmap(homeImage);
                    // The view and the Base64 field are updated together on the main thread, so
                    // the picture that is saved is always the one on screen.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            base64_homeImage = encoded;
                            viewHolder.imageView.setImageBitmap(homeImage);
                        }
                    });
                } else {
                    Log.e("crop", "load image error");
                }
                // The result is unused because all the work, including the UI update, is done
                // inside doInBackground.
                return null;
            }
        }.execute();
    }

    /**
     * JPEG at quality 80, Base64 without line breaks, as the room pictures are sent.
     */
    public String getEncoded64ImageStringFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG compression drops any transparency in the cropped bitmap.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    private class ViewHolder {
        TextView backBtn;
        TextView saveBtn;
        TextView title;
        ImageView imageView;
        TextView takePhoto;
        EditText name_edit;
    }
}
