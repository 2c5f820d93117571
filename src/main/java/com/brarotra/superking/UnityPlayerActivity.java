/*
 * Hosts the Unity player and routes Android callbacks to the game's bridges. The path of the deep
 * link in the starting or latest intent is kept in a static field for later reads. Activity
 * results go to ImageBridge for image picks and to GooglePlusBridge for everything else. A granted
 * permission opens the album.
 */
package com.brarotra.superking;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.brarotra.CommonDefine;
import com.brarotra.GooglePlusBridge;
import com.brarotra.image.ImageBridge;
import com.unity3d.player.UnityPlayer;

/**
 * The game's activity: it creates the Unity player, keeps the path of the deep link that started
 * or re-entered it, and hands activity and permission results on to the bridges.
 */
public class UnityPlayerActivity extends Activity {
    /**
     * Static so the bridges can read it without the activity; it is null when the intent carried
     * no Uri, and each new intent replaces it.
     */
    public static String deepPath;

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        readDeepLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see the deep link that
        // re-entered the activity.
        setIntent(intent);
        readDeepLink(intent);
    }

    private void readDeepLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        deepPath = data == null ? null : data.getPath();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result that is not an image pick goes to GooglePlusBridge, including Google
        // sign-in under CommonDefine.CredentialLogin.
        if (requestCode == ImageBridge.ImageChoose_request)
            ImageBridge.handleActivityResult(resultCode, data);
        else
            GooglePlusBridge.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant is checked, and a denial does nothing, so the album opens only when
        // that permission was granted.
        if (requestCode == CommonDefine.PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            ImageBridge.openAlbum();
    }
}
