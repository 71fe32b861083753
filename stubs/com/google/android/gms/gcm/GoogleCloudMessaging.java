/*
 * Stand-in for GoogleCloudMessaging of Google Play services' GCM client (com.google.android.gms
 * .gcm), which the served play-services artifacts do not include: written from its caller in this
 * app (MenuActivity, which only passes INSTANCE_ID_SCOPE to InstanceID.getToken).
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    /** Token scope for GCM messages. */
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
