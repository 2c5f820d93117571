package com.brarotra;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import com.brarotra.superking.UnityPlayerActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class GoogleBridgeStartTest extends GameTestBase {
    @Test
    public void initSdkSendsThePendingReferSourceThenSupport() {
        GoogleBridge.appsflyerId = "af1";
        GoogleBridge.setReferSource("ref1");
        UnityPlayer.messages.clear();
        GoogleBridge.initSDK("A", "m");
        assertEquals(List.of("{\"act\":101,\"err\":1,\"ext\":\"ref1\",\"appsflyerId\":\"af1\"}",
                "{\"act\":1,\"err\":1,\"supportGP\":false}"), received());
        GoogleBridge.setReferSource("ref2");
        GoogleBridge.changeUnityListener("B", "n");
        assertEquals(4, UnityPlayer.messages.size());
        assertArrayEquals(new String[]{"A", "m", "{\"act\":101,\"err\":1,\"ext\":\"ref2\",\"appsflyerId\":\"af1\"}"},
                UnityPlayer.messages.get(2));
        assertEquals("B", UnityPlayer.messages.get(3)[0]);
        GoogleBridge.setReferSource(null);
    }

    @Test
    public void withPlayServicesTheAdIdFollows() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (MockedStatic<GoogleApiAvailability> api = playServicesAvailable();
             MockedStatic<AdvertisingIdClient> ads = mockStatic(AdvertisingIdClient.class)) {
            ads.when(() -> AdvertisingIdClient.getAdvertisingIdInfo(any()))
                    .thenReturn(new AdvertisingIdClient.Info("ad-1", false));
            GoogleBridge.initSDK("A", "m");
            assertEquals(List.of("{\"act\":1,\"err\":1,\"supportGP\":true}", "{\"act\":102,\"err\":1,\"ext\":\"ad-1\"}"),
                    received());
        }
    }

    @Test
    public void deepLinkPathOfTheIntentThatStartedOrReenteredTheGame() {
        assertEquals("", GoogleBridge.GetDeepLinkPath());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.brarotra.superking://open/level/3"));
        Robolectric.buildActivity(UnityPlayerActivity.class, link).setup();
        assertEquals("/level/3", GoogleBridge.GetDeepLinkPath());
        game.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("", GoogleBridge.GetDeepLinkPath());
    }

    @Test
    public void notificationPermissionIsAskedOnlyWhenMissing() {
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        GoogleBridge.checkNotifactionPermission();
        assertNull(shadow.getLastRequestedPermission());
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        GoogleBridge.checkNotifactionPermission();
        assertEquals(1133, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadow.getLastRequestedPermission().requestedPermissions);
    }
}
