/*
 * Registers the device for push messages and reports its token to a game server whose address and
 * user id come from a preference file. Initiate moves to the UI thread and calls run. run clears
 * the registered flag, then either starts RegistrationIntentService to fetch a real token or,
 * without Play Services, sends the ClearToken value from a background thread. Both paths end in
 * sendRegistrationToServer, which issues one GET request and sets the flag to 1 only when a real
 * token was accepted.
 */
package com.brarotra.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.net.HttpURLConnection;
import java.net.URL;

public class GcmManager {
    /**
     * Used as the preference key of the registered flag (0 or 1), as the notification channel id
     * and as the log tag.
     */
    public static final String GCM = "gcm";
    public static final String TAG = GCM;

    public static final String SenderId = "SenderId";
    public static final String tokenSent = "tokenSent";
    public static final String NotifyUrl = "NotifyUrl";
    public static final String UserId = "UserId";

    /**
     * Runs on the UI thread of the current Unity activity; run() only starts a service, or a
     * thread that makes one blocking request, from there.
     */
    public static void Initiate() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GcmManager.run(UnityPlayer.currentActivity);
            }
        });
    }

    /**
     * Opens the private preference file named from the package name plus ".v2.playerprefs"; the
     * SenderId, NotifyUrl and UserId values read elsewhere must already be stored in it.
     */
    static SharedPreferences GetPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
    }

    /**
     * True only when Play Services reports SUCCESS; any other code is only logged as fixable or
     * unsupported, and no dialog is shown to the user.
     */
    static boolean checkPlayServices(Context context) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        boolean status = false;
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                Log.i(TAG, "This device needs some work to support.");
            } else {
                Log.i(TAG, "This device is not supported.");
            }
        } else
            status = true;
        return status;
    }

    static void run(Context context) {
        if (context == null)
            return;
        SharedPreferences pref = GetPreferences(context);
        // Resetting the flag first means it reads 1 afterwards only if this run's send succeeds.
        if (pref != null)
            pref.edit().putInt(GCM, 0).apply();
        if (checkPlayServices(context)) {
            Intent intent = new Intent(context, RegistrationIntentService.class);
            context.startService(intent);
            return;
        }
        // Without Play Services, the server is sent the ClearToken value, and the flag stays 0.
        // The request runs on its own thread, as Android allows no network use on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendRegistrationToServer(context, ClearToken);
            }
        }).start();
    }

    static void sendRegistrationToServer(Context context, String token) {
        SharedPreferences pref = GetPreferences(context);
        if (pref != null) {
            String url = pref.getString(NotifyUrl, null);
            String userId = pref.getString(UserId, null);
            if (url == null || userId == null) {
                Log.w(TAG, "url or userId is missing!");
                return;
            }
            // With url "U", userId "42" and token "T" the request is
            // U/updateGcmToken?user_id=42&gcm_token=T; the flag is not set for ClearToken, so the
            // device stays marked unregistered.
            if (sendToServer(url + "/updateGcmToken?user_id=" + userId + "&gcm_token=" + token))
                if (!ClearToken.equals(token))
                    pref.edit().putInt(GCM, 1).apply();
        }
    }

    private static boolean sendToServer(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read are each capped at one minute, so the calling thread can block for
            // up to about two minutes.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            // Only a 200 reply counts as success; any other status or any exception returns false,
            // and the connection is closed in every case.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            Log.i(TAG, "Send token successfully");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    static final public String ClearToken = "null";
}
