/*
 * When the instance ID token is refreshed, starts RegistrationIntentService again so a new token
 * is fetched and sent to the server.
 */
package com.brarotra.gcm;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        Log.i(GcmManager.TAG, "token refreshed");
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
