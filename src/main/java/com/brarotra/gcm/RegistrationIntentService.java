/*
 * Fetches a push token for the stored SenderId on the IntentService worker thread and passes it to
 * GcmManager.sendRegistrationToServer; without a SenderId it logs and stops.
 */
package com.brarotra.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";
    /**
     * Built with the service object on the main thread, so callbacks posted to it run on the main
     * looper.
     */
    private Handler handler = new Handler();

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            SharedPreferences pref = GcmManager.GetPreferences(this);
            if (pref == null) {
                Log.w(TAG, "No preference found");
            } else {
                String senderId = pref.getString(GcmManager.SenderId, null);
                if (senderId == null) {
                    Log.w(TAG, "SenderId is missing!");
                    return;
                }
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(senderId,
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                Log.i(TAG, "GCM Registration Token received");
                GcmManager.sendRegistrationToServer(this, token);
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            // Any failure, such as a failed token request, schedules a new GcmManager.run after
            // ten seconds, and this repeats for as long as the failure persists.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    GcmManager.run(RegistrationIntentService.this);
                }
            }, 10000);
        }
    }
}
