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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.androidquery.AQuery;
import com.theartofdev.edmodo.cropper.CropImage;

import hk.com.quavonex.netzhome.Api.QuavonexAPI;
import hk.com.quavonex.netzhome.Model.Common;
import hk.com.quavonex.netzhome.Model.PlaceGroupRoom;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.common.ImageUtils;
import hk.com.quavonex.netzhome.common.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Adds a room to a home, or edits one: name, room type icon and picture. Started with "group_id"
 * and, for editing, "room_id" plus "isEdit" = true.
 */
public class AddRoomActivity extends LocalizationActivity implements QuavonexAPI.Callback, View.OnClickListener {

    /**
     * Request code for the storage permission asked before cropping.
     */
    private static final int PERMISSION_REQUEST_CODE = 201;

    Context mContext;
    AQuery aq;
    QuavonexAPI quavonexAPI;
    ViewHolder viewHolder;
    boolean isEdit;
    String groupId;
    String roomId;
    /**
     * The room being edited, the same object the room list and RoomDetailActivity hold. Null when
     * adding.
     */
    PlaceGroupRoom currentRoom;
    /**
     * Room type, sent as a decimal string "0" to "15". Index for PlaceGroupRoom.getRoomIcon.
     */
    int iconNum = 0;
    /**
     * Base64 JPEG of the newly picked picture. Null while no new picture was picked, so the old
     * one is kept.
     */
    String base64_roomImage;
    Uri mCropImageUri;
    int imageResId;
    IconAdapter iconAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_room);
        mContext = this;
        aq = new AQuery(mContext);
        quavonexAPI = new QuavonexAPI(aq, mContext, this);

        getExtras();

        if (isEdit) {
            // The room comes from the list the rooms tab loaded. Without it there is nothing to
            // edit.
            try {
                currentRoom = quavonexAPI.getRoomById(roomId);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (currentRoom == null) {
                finish();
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

        initView();
        initRoom();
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
     * isEdit stays false when the extra is missing (the rooms tab's empty prompt sends none).
     */
    private void getExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                groupId = bundle.getString("group_id");
                isEdit = bundle.getBoolean("isEdit", false);
                if (isEdit) {
                    roomId = bundle.getString("room_id");
                }
            }
        }
    }

    private void initView() {
        if (viewHolder == null)
            viewHolder = new ViewHolder();
        viewHolder.backBtn = (TextView) findViewById(R.id.add_room_backBtn);
        viewHolder.saveBtn = (TextView) findViewById(R.id.add_room_saveBtn);
        viewHolder.title = (TextView) findViewById(R.id.add_room_title);
        viewHolder.imageView = (ImageView) findViewById(R.id.add_room_image);
        viewHolder.takePhoto = (TextView) findViewById(R.id.add_room_takePhoto);
        viewHolder.iconGrid = (GridView) findViewById(R.id.add_room_icon_grid);
        viewHolder.name_edit = (EditText) findViewById(R.id.add_room_name);

        viewHolder.backBtn.setOnClickListener(this);
        viewHolder.saveBtn.setOnClickListener(this);
        viewHolder.takePhoto.setOnClickListener(this);
        viewHolder.imageView.setOnClickListener(this);

        iconAdapter = new IconAdapter();
        viewHolder.iconGrid.setAdapter(iconAdapter);
        viewHolder.iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setIcon(position);
            }
        });

        viewHolder.title.setText(isEdit ? R.string.room_addRoom_edit : R.string.room_addRoom_add);
    }

    /**
     * Shows the room's current name, type and picture when editing; the defaults when adding.
     */
    private void initRoom() {
        viewHolder.imageView.setImageResource(imageResId);
        if (isEdit && currentRoom != null) {
            viewHolder.name_edit.setText(currentRoom.getName());
            viewHolder.name_edit.setSelection(viewHolder.name_edit.getText().length());
            iconNum = Integer.parseInt(currentRoom.getType());
            viewHolder.iconGrid.setSelection(iconNum);

            String path = currentRoom.getImage();
            if (path != null) {
                if (new File(path).exists()) {
                    showImage(path);
                } else {
                    // The picture is not cached yet. The view request writes it to the same path
                    // and answers with onViewRoom.
                    quavonexAPI.viewPlaceGroupRoom(groupId, roomId);
                }
            }
        }
        setIcon(iconNum);
    }

    /**
     * Marks the picked room type. Only changes the screen; the type is sent when the room is
     * saved.
     */
    private void setIcon(int position) {
        iconNum = position;
        iconAdapter.notifyDataSetChanged();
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
                if (bitmap != null && base64_roomImage == null)
                    viewHolder.imageView.setImageBitmap(bitmap);
            }
        }.execute();
    }

    private void saveRoom() {
        String name = viewHolder.name_edit.getText().toString().trim();
        if (isEdit) {
            quavonexAPI.updatePlaceGroupRoom(groupId, roomId, name, Integer.toString(iconNum), base64_roomImage, null);
        } else {
            quavonexAPI.addPlaceGroupRoom(groupId, name, Integer.toString(iconNum), base64_roomImage, null);
        }
    }

    private boolean validateRoomName() {
        int length = viewHolder.name_edit.getText().toString().trim().length();
        if (length < 1 || length > 20) {
            viewHolder.name_edit.setError(getResources().getString(R.string.room_addRoom_name_error_message));
            return false;
        }
        return true;
    }

    @Override
    public void onSuccess(QuavonexAPI.QuavonexAPICallback successCode) {
        switch (successCode) {
            case onAddRoom:
                // The rooms tab lists the rooms again when it comes back to the front.
                finish();
                break;
            case onUpdateRoom:
                // RoomDetailActivity keeps this same object and shows it again on resume.
                if (currentRoom != null) {
                    currentRoom.setName(viewHolder.name_edit.getText().toString().trim());
                    currentRoom.setType(Integer.toString(iconNum));
                }
                Toast.makeText(mContext, R.string.room_detail_update_success, Toast.LENGTH_SHORT).show();
                finish();
                break;
            case onViewRoom:
                if (currentRoom != null && currentRoom.getImage() != null)
                    showImage(currentRoom.getImage());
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
        switch (v.getId()) {
            case R.id.add_room_backBtn:
                finish();
                break;
            case R.id.add_room_saveBtn:
                if (validateRoomName())
                    saveRoom();
                break;
            case R.id.add_room_image:
            case R.id.add_room_takePhoto:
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
        if (resultCode == AppCompatActivity.RESULT_OK) {
            if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
                Uri imageUri = CropImage.getPickImageResultUri(this, data);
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
                importImage(resultUri.getPath(), new File(resultUri.getPath()));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(mCropImageUri);
            }
        }
    }

    /**
     * 4:3, the shape of the room picture in RoomDetailActivity.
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
                if (!StringUtils.isEmpty(imagePath) && imageFile.exists()) {
                    image = ImageUtils.loadImgThumbnail(imagePath, 480, 360);
                } else {
                    Log.e("crop", "Image File not exist!!!");
                }

                if (image != null) {
                    final Bitmap roomImage = image;
                    final String encoded = getEncoded64ImageStringFromBitmap(roomImage);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            base64_roomImage = encoded;
                            viewHolder.imageView.setImageBitmap(roomImage);
                        }
                    });
                } else {
                    Log.e("crop", "load image error");
                }
                return null;
            }
        }.execute();
    }

    /**
     * JPEG at quality 80, Base64 without line breaks, as RoomDetailActivity sends it.
     */
    public String getEncoded64ImageStringFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    private class ViewHolder {
        TextView backBtn;
        TextView saveBtn;
        TextView title;
        ImageView imageView;
        TextView takePhoto;
        GridView iconGrid;
        EditText name_edit;
    }

    /**
     * The 16 room type icons; the position is the type number. The chosen one is highlighted.
     */
    private class IconAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 16;
        }

        @Override
        public Object getItem(int position) {
            return PlaceGroupRoom.getRoomIcon(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                // The icon picker's cell: 64dp high, 8dp padding, fit centre.
                imageView = (ImageView) getLayoutInflater().inflate(R.layout.bubble_select_icon_cell, parent, false);
            }
            imageView.setImageResource(PlaceGroupRoom.getRoomIcon(position));
            imageView.setBackgroundResource(position == iconNum ? R.color.accent : R.color.transparent);
            return imageView;
        }
    }
}
