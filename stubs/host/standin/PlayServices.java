/*
 * Stand-in for Google Play services on the phone (not rebuilt): the phone has them installed and
 * up to date, so the app's availability check answers SUCCESS. Registered for the start and the
 * tests in src/test/resources/robolectric.properties.
 */
package standin;

import android.content.Context;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtil.class)
public class PlayServices {
    @Implementation
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
