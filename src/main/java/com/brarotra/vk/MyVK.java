package com.brarotra.vk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;

import java.util.Arrays;

/**
 * Login screen started by InitSDK. It begins login on creation and finishes itself when login
 * ends, whether login succeeds or fails. Started for an image request (ACTION_PICK), it opens the
 * device's picker instead, posts the picked image and finishes.
 */
public class MyVK extends Activity {

    /**
     * Permissions asked for at login; the wall post with a photo needs WALL and PHOTOS.
     */
    VKScope[] loginScopes = new VKScope[]{VKScope.WALL,VKScope.OFFLINE,VKScope.PHOTOS};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.Debug("MyVK.onCreate 1");
        String myPackageName = getPackageName();
        // The layout is looked up by name; an id of 0 makes setContentView throw.
        int resID = getResources().getIdentifier("activity_my_vk", "layout", myPackageName);
        setContentView(resID);

        // An image request opens the picker InitSDK asked for; its caller has logged in already.
        if (Intent.ACTION_PICK.equals(getIntent().getAction()))
            startActivityForResult(new Intent(getIntent()).setComponent(null), InitSDK.IMAGE_REQ_CODE);
        else
            VK.login(this, Arrays.asList(loginScopes));
        Logger.Debug("MyVK.onCreate 2");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.Debug("MyVK.onActivityResult 1 requestCode=" + requestCode + " resultCode=" + resultCode);
        VKAuthCallback callback = new VKAuthCallback()
        {
            @Override
            public void onLogin(VKAccessToken vkAccessToken)
            {
                Logger.Debug("MyVK.onActivityResult 2");
                // An invalid token reaches the listener as null, as a failed login does.
                if (vkAccessToken.isValid()) {
                    Logger.Debug("MyVK.onActivityResult 3");
                    InitSDK.SDKManager().setVKCallback(vkAccessToken);
                    MyVK.this.finish();
                    Logger.Debug("MyVK.onActivityResult 4");
                } else {
                    Logger.Debug("MyVK.onActivityResult 5");
                    InitSDK.SDKManager().setVKCallback(null);
                    MyVK.this.finish();
                    Logger.Debug("MyVK.onActivityResult 6");
                }
                Logger.Debug("MyVK.onActivityResult 7");
            }

            @Override
            public void onLoginFailed(int i)
            {
                Logger.Debug("MyVK.onActivityResult 8");
                InitSDK.SDKManager().setVKCallback(null);
                MyVK.this.finish();
                Logger.Debug("MyVK.onActivityResult 9");
            }
        };

        // VK handles its own auth result and returns true; other results go to the base class.
        if (!VK.onActivityResult(requestCode, resultCode, data, callback))
        {
            Logger.Debug("MyVK.onActivityResult 10");
            super.onActivityResult(requestCode, resultCode, data);
            Logger.Debug("MyVK.onActivityResult 11");
        }
        // A picked image is posted to the user's wall.
        if(requestCode == InitSDK.IMAGE_REQ_CODE && resultCode == Activity.RESULT_OK){
            if (data != null && data.getData() != null){
                Logger.Debug("MyVK.onActivityResult sharePost 1");
                Uri imageUri = data.getData();
                Logger.Debug("MyVK.onActivityResult sharePost 2");
                String path = PathUtils.INSTANCE.getPath(this, imageUri);
                Logger.Debug(String.valueOf(path));
                Logger.Debug("MyVK.onActivityResult sharePost 3");
                // The resolved path string is parsed back into a Uri for the post. A picked image
                // with no file path behind it goes by its own Uri; VK's upload takes files only,
                // so that post fails and Unity gets "2".
                InitSDK.SDKManager().sharePost(path == null ? imageUri : Uri.parse(path));
                Logger.Debug("MyVK.onActivityResult sharePost 4");

            }
        }
        // A pick, posted or cancelled, ends the image request; a cancel is the share's result.
        if (requestCode == InitSDK.IMAGE_REQ_CODE) {
            if (resultCode != Activity.RESULT_OK)
                InitSDK.SDKManager().setVKShareCallback(InitSDK.CANCEL);
            finish();
        }
    }
}
