package com.brarotra.vk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiCallback;
import com.vk.api.sdk.auth.VKAccessToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Lazy singleton holding the listeners that MyVK calls back into; creation has no locking.
 */
public class InitSDK
{

    public static final int CANCEL = -1;
    public static final int ERROR = -2;
    public static final int SUCCESS = 0;
    public interface onMQVKLoginListener{public void process(VKAccessToken accessToken);}
    public interface onMQVKShareLinstener{public void process(int result);}
    private static InitSDK initSDK = null;
    private onMQVKLoginListener VKLoginListener = null;
    private onMQVKShareLinstener vkMqvkShareLinstener = null;

    private InitSDK()
    {
    }
    private static InitSDK getInitSDK()
    {
        Logger.Debug("InitSDK.getInitSDK 1");
        if (initSDK == null) {
            Logger.Debug("InitSDK.getInitSDK 2");
            initSDK = new InitSDK();
            Logger.Debug("InitSDK.getInitSDK 3");
        }
        Logger.Debug("InitSDK.getInitSDK 4");
        return initSDK;
    }

    public static InitSDK SDKManager(){
        return getInitSDK();
    }

    /**
     * The listener is stored before MyVK starts, because MyVK calls setVKCallback when login ends.
     * A later call replaces it, so only the latest caller is notified.
     */
    public void setVKlogin(Activity activity, onMQVKLoginListener linstener) {
        Logger.Debug("InitSDK.setVKlogin 1");
        this.VKLoginListener = linstener;

        Intent intent = new Intent(UnityPlayer.currentActivity, MyVK.class);
        // setClass makes the intent explicit, so MyVK always opens.
        activity.startActivity(intent.setClass(activity, MyVK.class));

        Logger.Debug("InitSDK.setVKlogin 2");
    }

    /**
     * MyVK calls this with a valid token, or with null when login fails or gives an invalid token;
     * with no listener set, the result is dropped.
     */
    void setVKCallback(VKAccessToken accessToken)
    {
        Logger.Debug("InitSDK.setVKCallback 1");
        if (this.VKLoginListener != null)
        {
            this.VKLoginListener.process(accessToken);
        }
        Logger.Debug("InitSDK.setVKCallback 2");
    }

    /**
     * Gives the share listener, when one is set, how a share ended: SUCCESS, ERROR or CANCEL.
     */
    void setVKShareCallback(int result)
    {
        if (this.vkMqvkShareLinstener != null)
        {
            this.vkMqvkShareLinstener.process(result);
        }
    }

    /**
     * MyVK compares this code to a result to treat it as an image pick.
     */
    public static final int IMAGE_REQ_CODE = 101;

    public void setVKShare(Activity activity, String link, String text, Bitmap image, String description, onMQVKShareLinstener vkMqvkShareLinstener) {
        this.vkMqvkShareLinstener = vkMqvkShareLinstener;

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // The class makes this explicit, so MyVK opens and starts the system picker for it; the
        // result returns to the passed activity.
        intent.setClass(activity, MyVK.class);
        activity.startActivityForResult(intent, IMAGE_REQ_CODE);
    }

    public void requestPhoto(Activity activity)
    {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.setClass(activity, MyVK.class);
        activity.startActivityForResult(intent, IMAGE_REQ_CODE);
    }

    void setURI(Uri uri)
    {
    }

    /**
     * A null Uri posts with no images. The outcome goes to Unity as "1" on success and "2" on
     * failure, through the target saved in VKBridge, and to the share listener.
     */
    public void sharePost(Uri imageUri)
    {
        List<Uri> images = new ArrayList<>();
        if (imageUri != null)
        {
            images.add(imageUri);
        }

        VK.execute(new VKWallPostCommand("send photo", images, 0, false, false), new VKApiCallback<Integer>() {
            @Override
            public void success(Integer result)
            {
                Logger.Debug("sharePost success:" + result);
                VKBridge.unity3dSendMessage("1");
                setVKShareCallback(SUCCESS);
            }

            @Override
            public void fail(Exception error)
            {
                Logger.Debug("sharePost fail:" + error);
                VKBridge.unity3dSendMessage("2");
                setVKShareCallback(ERROR);
            }
        });
    }
}
