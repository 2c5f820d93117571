/*
 * Checks GoogleBridge's start-up messages to Unity. Refer sources set before initSDK wait until a
 * listener exists, and later ones go to whichever listener is current. initSDK reports whether
 * Play Services exist, and when they do, a message with the advertising id follows. The tests also
 * check the deep-link path read from the intent that started or re-entered the game, and that the
 * notification permission is requested only when it is not yet granted.
 */
package com.brarotra;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import android.content.Intent;
import android.net.Uri;

import com.brarotra.superking.UnityPlayerActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class GoogleBridgeStartTest extends GameTestBase {
    /**
     * Template for the refer-source message: %s takes the refer value, and appsflyerId must match
     * the value the test puts in GoogleBridge.appsflyerId.
     */
    static final String REFER = "{\"act\":101,\"err\":1,\"ext\":\"%s\",\"appsflyerId\":\"af1\"}";

    @Test
    public void initSdkSendsThePendingReferSourceThenSupport() {
        GoogleBridge.appsflyerId = "af1";
        // Set before initSDK, so the bridge holds it until a listener exists and sends it before
        // the act 1 message.
        GoogleBridge.setReferSource("ref1");
        UnityPlayer.messages.clear();
        GoogleBridge.initSDK("A", "m");
        // Sent at once to listener A, then sent again to B after the listener change, which is why
        // ref2 appears twice in the expected list.
        GoogleBridge.setReferSource("ref2");
        GoogleBridge.changeUnityListener("B", "n");
        // A null refer source sends nothing, so the expected list has no fifth entry.
        GoogleBridge.setReferSource(null);
        assertEquals(List.of(String.format(REFER, "ref1"), "{\"act\":1,\"err\":1,\"supportGP\":false}",
                String.format(REFER, "ref2"), String.format(REFER, "ref2")), received());
        // Joining each message's target object gives one letter per message: the first three went
        // to A and only the last to B.
        assertEquals("AAAB", UnityPlayer.messages.stream().map(message -> message[0]).reduce("", String::concat));
    }

    @Test
    public void withPlayServicesTheAdIdFollows() throws Exception {
        // Runs AsyncTask work on the calling thread, so the ad-id lookup has finished before the
        // assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (MockedStatic<?> api = playServicesAvailable();
             MockedStatic<AdvertisingIdClient> ads = mockStatic(AdvertisingIdClient.class)) {
            // Stubs the lookup so the act 102 message carries a known id.
            ads.when(() -> AdvertisingIdClient.getAdvertisingIdInfo(any()))
                    .thenReturn(new AdvertisingIdClient.Info("ad-1", false));
            GoogleBridge.initSDK("A", "m");
            assertEquals(List.of("{\"act\":1,\"err\":1,\"supportGP\":true}", "{\"act\":102,\"err\":1,\"ext\":\"ad-1\"}"),
                    received());
        }
    }

    @Test
    public void deepLinkPathOfTheIntentThatStartedOrReenteredTheGame() {
        // Before any deep-link intent the path is an empty string, not null.
        assertEquals("", GoogleBridge.GetDeepLinkPath());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.brarotra.superking://open/level/3"));
        Robolectric.buildActivity(UnityPlayerActivity.class, link).setup();
        assertEquals("/level/3", GoogleBridge.GetDeepLinkPath());
        // A new intent without data empties the path again.
        game.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("", GoogleBridge.GetDeepLinkPath());
    }

    @Test
    public void notificationPermissionIsAskedOnlyWhenMissing() {
        app.grantPermissions(POST_NOTIFICATIONS);
        // With the permission already granted, no request is made.
        GoogleBridge.checkNotifactionPermission();
        assertNull(shadow.getLastRequestedPermission());
        app.denyPermissions(POST_NOTIFICATIONS);
        GoogleBridge.checkNotifactionPermission();
        var asked = shadow.getLastRequestedPermission();
        // The request code the bridge is expected to use for this permission request.
        assertEquals(1133, asked.requestCode);
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, asked.requestedPermissions);
    }
}
