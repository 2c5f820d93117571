package com.brarotra;

import android.content.Intent;
import android.net.Uri;

import com.brarotra.platform.Utility;
import com.brarotra.superking.UnityPlayerActivity;
import com.brarotra.vk.VKBridge;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, as the game does it: Android launches UnityPlayerActivity from a deep link, then the
 * game's scripts call the bridges; every message the game receives is printed. Run by name (see
 * README); the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        Robolectric.buildActivity(UnityPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("com.brarotra.superking://open/level/3"))).setup();

        VKBridge.setDebug(false);
        GoogleBridge.initSDK("GameManager", "OnGoogleMessage");
        GooglePlusBridge.initSDK("GameManager", "OnGoogleSignInMessage");
        Utility.setClipboardContent("invite code 42".getBytes(StandardCharsets.UTF_16BE));
        ShadowLooper.idleMainLooper();
        System.out.println("GetDeepLinkPath: " + GoogleBridge.GetDeepLinkPath());

        for (String[] message : UnityPlayer.messages)
            System.out.println(message[0] + "." + message[1] + " <- " + message[2]);
    }
}
