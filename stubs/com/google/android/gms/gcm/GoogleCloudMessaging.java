package com.google.android.gms.gcm;

/**
 * Stand-in for GCM (not served): the scope a GCM token is asked for.
 */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
