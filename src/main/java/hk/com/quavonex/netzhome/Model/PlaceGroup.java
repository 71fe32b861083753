package hk.com.quavonex.netzhome.Model;

import android.os.Environment;

/**
 * Plain model for a home (place group), the level above PlaceGroupRoom.
 */
public class PlaceGroup {
    private String id;
    private String name;
    private String thumbnail_modify_time;

    /**
     * Thumbnails are cached per home under this directory. The path is resolved once, when the
     * class loads.
     */
    public static final String CACHE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            +"/.netzhome/placegroup/thumbnail/";

    public String getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public String getThumbnail_modify_time() {
        return thumbnail_modify_time;
    }

    public PlaceGroup (String _id, String _name, String _thumbnail_modify_time) {
        id = _id;
        name = _name;
        thumbnail_modify_time = _thumbnail_modify_time;
    }

    /**
     * Builds the cache file name from the id and the modify time, with '/', '?' and '=' turned
     * into '_'. For example, id "12" and time "a/b?c=d" give CACHE_PATH + "12a_b_c_d.png". Throws
     * if the modify time is null, so call getImage when that can happen.
     */
    public String getImagePath()
    {
        return  CACHE_PATH + this.getId() +
                this.getThumbnail_modify_time().replace("/", "_").replace("?", "_").replace("=", "_") +
                ".png";
    }

    /**
     * Returns null when there is no usable modify time: null, the literal text "null", or empty.
     * Otherwise it returns the cache path, without checking that the file exists.
     */
    public String getImage()
    {
        if (this.getThumbnail_modify_time()==null ||
                this.getThumbnail_modify_time().equals("null")) return  null;
        if (this.getThumbnail_modify_time().isEmpty()) return null;
        return this.getImagePath();
    }
}
