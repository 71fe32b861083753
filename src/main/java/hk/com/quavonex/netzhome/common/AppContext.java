package hk.com.quavonex.netzhome.common;

import android.app.Application;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The application object. Besides being the app-wide context, it uploads pictures (the user's
 * profile picture and device portraits) to the cloud server.
 */
public class AppContext extends Application {

    private static final String TAG = "AppContext";

    private static final String UPLOAD_PORTRAIT_URL = "https://app.smarthome.example/smart/user/uploadPortrait";

    /**
     * Same timeout as the API_Resources requests.
     */
    private static final int UPLOAD_TIMEOUT = 10000;

    /**
     * Uploads the user's new profile picture. Blocking: call it from a background thread. Returns
     * the reply body as text (JSON with resCode when the server handled it).
     */
    public String updateProfilePic(File imageFile, String userId) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("userId", userId);
        return uploadPortrait(params, imageFile);
    }

    /**
     * Uploads a new picture for one device of the user. Blocking: call it from a background
     * thread. Returns the reply body as text; its resData may carry the new picUrl.
     */
    public String updatePortrait(File imageFile, String deviceId, String userId) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("userId", userId);
        params.put("deviceId", deviceId);
        return uploadPortrait(params, imageFile);
    }

    /**
     * Sends the fields and the image as one multipart/form-data POST, the image under the part
     * name "portrait". An HTTP error status throws IOException.
     */
    private String uploadPortrait(Map<String, String> params, File imageFile) throws IOException {
        String boundary = "----netzHome" + System.currentTimeMillis();
        String lineEnd = "\r\n";

        HttpURLConnection conn = (HttpURLConnection) new URL(UPLOAD_PORTRAIT_URL).openConnection();
        try {
            conn.setConnectTimeout(UPLOAD_TIMEOUT);
            conn.setReadTimeout(UPLOAD_TIMEOUT);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            for (Map.Entry<String, String> entry : params.entrySet()) {
                out.writeBytes("--" + boundary + lineEnd);
                out.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + lineEnd);
                out.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
                out.writeBytes(lineEnd);
                out.write(entry.getValue().getBytes("UTF-8"));
                out.writeBytes(lineEnd);
            }

            String contentType = URLConnection.guessContentTypeFromName(imageFile.getName());
            if (contentType == null)
                contentType = "application/octet-stream";
            out.writeBytes("--" + boundary + lineEnd);
            out.writeBytes("Content-Disposition: form-data; name=\"portrait\"; filename=\"" + imageFile.getName() + "\"" + lineEnd);
            out.writeBytes("Content-Type: " + contentType + lineEnd);
            out.writeBytes(lineEnd);
            InputStream fileIn = new FileInputStream(imageFile);
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = fileIn.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                fileIn.close();
            }
            out.writeBytes(lineEnd);
            out.writeBytes("--" + boundary + "--" + lineEnd);
            out.flush();
            out.close();

            Log.d(TAG, "upload " + imageFile.getName() + ": HTTP " + conn.getResponseCode());

            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
