/*
 * Holds one place, group or room record: id, name, type, thumbnail name and modify time,
 * notification mode and owning group id, plus a UI selection flag. It implements Parcelable so
 * records can be passed between Android components, writing and reading its string fields in a
 * fixed order. It also builds the local file path where the record's thumbnail image is cached,
 * and maps a numeric room index to a drawable resource.
 */
package hk.com.quavonex.netzhome.Model;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import hk.com.quavonex.netzhome.R;

public class PlaceGroupRoom implements Parcelable {
    private String id;
    private String name;
    private String type;
    private String thumbnail;
    private String thumbnail_modify_time;
    private String notification_mode;

    private String groupId;

    /**
     * Computed once when the class loads from the external storage root; it ends with a slash so
     * file names can be appended directly.
     */
    public static final String CACHE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            +"/.netzhome/placegrouproom/thumbnail/";

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getThumbnail() {
        return thumbnail;
    }
    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
    public String getThumbnail_modify_time() {
        return thumbnail_modify_time;
    }
    public void setThumbnail_modify_time(String thumbnail_modify_time) {
        this.thumbnail_modify_time = thumbnail_modify_time;
    }
    public String getNotification_mode() {
        return notification_mode;
    }
    public void setNotification_mode(String notification_mode) {
        this.notification_mode = notification_mode;
    }

    /**
     * Sets every field, including groupId; isSelected starts false.
     */
    public PlaceGroupRoom (String _id, String _name, String _type, String _thumbnail,
                      String _thumbnail_modify_time, String _notification_mode,String _groupId) {
        id = _id;
        name = _name;
        type = _type;
        thumbnail = _thumbnail;
        thumbnail_modify_time = _thumbnail_modify_time;
        notification_mode = _notification_mode;
        groupId = _groupId;
    }

    @Override
    public int describeContents () {
        // Returning 0 declares that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        // order is important
        dest.writeString (id);
        dest.writeString (name);
        dest.writeString (type);
        dest.writeString (thumbnail);
        dest.writeString (thumbnail_modify_time);
        dest.writeString (notification_mode);
    }

    /**
     * Android uses this creator to rebuild records from a Parcel, and calls newArray when it needs
     * a typed array of them.
     */
    public static final Parcelable.Creator<PlaceGroupRoom> CREATOR = new Parcelable.Creator<PlaceGroupRoom> () {

        @Override
        public PlaceGroupRoom createFromParcel (Parcel source) {
            return new PlaceGroupRoom (source);
        }

        @Override
        public PlaceGroupRoom[] newArray (int size) {
            return new PlaceGroupRoom[size];
        }
    };

    /**
     * Reads the strings back in the sequence writeToParcel wrote them.
     */
    protected PlaceGroupRoom (Parcel in) {
        // order is important
        this.id = in.readString ();
        this.name = in.readString ();
        this.type = in.readString ();
        this.thumbnail = in.readString ();
        this.thumbnail_modify_time = in.readString ();
        this.notification_mode = in.readString ();
    }

    /**
     * Public selection state for list UIs, also exposed through the accessors below.
     */
    public boolean isSelected = false;

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getImagePath()
    {
        // Replacing '/', '?' and '=' keeps the modify time a single file-name segment; for
        // example, id "5" with modify time "a/b?c=d" gives CACHE_PATH + "5a_b_c_d.png". A null
        // modify time throws here, so callers go through getImage.
        return  CACHE_PATH + this.getId() +
                this.getThumbnail_modify_time().replace("/", "_").replace("?", "_").replace("=", "_") +
                ".png";
    }

    public String getImage()
    {
        // Returns null when there is no usable modify time: Java null, the literal text "null", or
        // an empty string. Otherwise it returns the cache path, without checking whether the file
        // exists.
        if (this.getThumbnail_modify_time()==null ||
                this.getThumbnail_modify_time().equals("null")) return  null;
        if (this.getThumbnail_modify_time().isEmpty()) return null;
        String path = this.getImagePath();
        if (path!=null) {
            return path;
        }
        return null;
    }

    /**
     * Indexes 0 to 15 each select a room drawable. Any other value, including a negative one,
     * falls back to the baby room icon, the same as 0.
     */
    public static int getRoomIcon(int num)
    {
        int icon;

        switch (num)
        {
            case 0 : icon = R.drawable.room_babyroom;
                break;
            case 1 : icon = R.drawable.room_basement;
                break;
            case 2 : icon = R.drawable.room_bathroom;
                break;
            case 3 : icon = R.drawable.room_bedroom;
                break;
            case 4 : icon = R.drawable.room_bedroom2;
                break;
            case 5 : icon = R.drawable.room_entrance;
                break;
            case 6 : icon = R.drawable.room_garage;
                break;
            case 7 : icon = R.drawable.room_garden;
                break;
            case 8 : icon = R.drawable.room_gate;
                break;
            case 9 : icon = R.drawable.room_kitchen;
                break;
            case 10 : icon = R.drawable.room_laundry;
                break;
            case 11 : icon = R.drawable.room_livingroom;
                break;
            case 12 : icon = R.drawable.room_office;
                break;
            case 13 : icon = R.drawable.room_toilet;
                break;
            case 14 : icon = R.drawable.room_toilet_tab;
                break;
            case 15 : icon = R.drawable.room_tv_corner;
                break;
            default:icon = R.drawable.room_babyroom;
                break;
        }
        return icon;
    }
}
