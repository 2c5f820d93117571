/*
 * Static entry points called from Unity for VK login, logout and wall posting, with results sent
 * back as Unity messages. Every reply goes to the one stored Unity object and method, so initSDK,
 * initSDK2, SharePicture or SavePicture must run before any result arrives. The login variants
 * post to the UI thread and give InitSDK a listener that decides what follows the login: report a
 * user id or token, post the saved image, or start an image pick. Post results arrive as "1" for
 * success and "2" for failure, while a login result is the id, the token or an empty string.
 */
package com.brarotra.vk;

import android.net.Uri;

import com.unity3d.player.UnityPlayer;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;

public class VKBridge {
    /**
     * Null until a setup method stores it; each later setup call overwrites the previous target.
     */
    private static String U3DNotifyClass;
    private static String U3DNotifyMethod;
    /**
     * Set by SharePicture and read by login2's listener, so a post after login uses the last path
     * given.
     */
    static String imagePathString = "";

    public static void setDebug(boolean enabled)
    {
        Logger.Debug("VKBridge.setDebug 1");
        Logger.SetEnable(enabled);
        Logger.Debug("VKBridge.setDebug 2");
    }

    /**
     * Reports the numeric user id after login.
     */
    public static void initSDK(String U3DNotifyClass, String U3DNotifyMethod)
    {
        Logger.Debug("VKBridge.initSDK 1");
        VKBridge.U3DNotifyClass = U3DNotifyClass;
        VKBridge.U3DNotifyMethod = U3DNotifyMethod;
        login(false);
        Logger.Debug("VKBridge.initSDK 2");
    }

    /**
     * Same as initSDK, but reports the access token instead of the user id.
     */
    public static void initSDK2(String U3DNotifyClass, String U3DNotifyMethod)
    {
        Logger.Debug("VKBridge.initSDK 1");
        VKBridge.U3DNotifyClass = U3DNotifyClass;
        VKBridge.U3DNotifyMethod = U3DNotifyMethod;
        login(true);
        Logger.Debug("VKBridge.initSDK 2");
    }

    /**
     * true sends the access token and false sends the numeric user id as a string; a failed login
     * sends "". This runs on the UI thread because setVKlogin starts an activity. Each call
     * replaces the pending listener, so only the latest login is reported.
     */
    public static void login(final boolean gettoken)
    {
        Logger.Debug("VKBridge.login 1");
        // The Runnable only queues the login activity, so this method returns before any result,
        // and the listener fires later when MyVK ends the login.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run() {
                Logger.Debug("VKBridge.login 2");
                InitSDK.SDKManager().setVKlogin(UnityPlayer.currentActivity, new InitSDK.onMQVKLoginListener()
                {
                    public void process(VKAccessToken accessToken) {
                        Logger.Debug("VKBridge.login 4");
                        // A failed or invalid login arrives as null, so Unity sees "" for it.
                        if(accessToken == null){
                            notifyVKLoginResult("");
                        }else if(gettoken){
                            notifyVKLoginResult(accessToken.getAccessToken());
                        }else{
                            notifyVKLoginResult(String.valueOf(accessToken.getUserId()));
                        }
                        Logger.Debug("VKBridge.login 5");
                    }
                });
                Logger.Debug("VKBridge.login 6");
            }
        });
        Logger.Debug("VKBridge.login 10");
    }

    /**
     * After login, posts the image saved in imagePathString instead of reporting the login; only
     * the share result reaches Unity, "2" when login fails.
     */
    public static void login2()
    {
        Logger.Debug("VKBridge.login 1");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run() {
                Logger.Debug("VKBridge.login 2");
                InitSDK.SDKManager().setVKlogin(UnityPlayer.currentActivity, new InitSDK.onMQVKLoginListener()
                {
                    public void process(VKAccessToken accessToken) {
                        // A failed login reports "2" as a failed share; otherwise the path saved
                        // by SharePicture is parsed and posted, and sharePost reports the result.
                        if (accessToken == null)
                            unity3dSendMessage("2");
                        else
                            InitSDK.SDKManager().sharePost(Uri.parse(imagePathString));
                    }
                });
                Logger.Debug("VKBridge.login 6");
            }
        });
        Logger.Debug("VKBridge.login 10");
    }

    /**
     * After login, starts the image pick instead of reporting the login; a failed login sends "2".
     */
    public static void login3()
    {
        Logger.Debug("VKBridge.login 1");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Logger.Debug("VKBridge.login 2");
                InitSDK.SDKManager().setVKlogin(UnityPlayer.currentActivity, new InitSDK.onMQVKLoginListener()
                {
                    public void process(VKAccessToken accessToken)
                    {
                        // A failed login reports "2"; otherwise the image pick starts from the
                        // current Unity activity, and MyVK posts what is picked.
                        if (accessToken == null)
                            unity3dSendMessage("2");
                        else
                            InitSDK.SDKManager().requestPhoto(UnityPlayer.currentActivity);
                    }
                });
                Logger.Debug("VKBridge.login 6");
            }
        });
        Logger.Debug("VKBridge.login 10");
    }

    public static void logout() {
        Logger.Debug("VKBridge.logout 1");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 Logger.Debug("VKBridge.logout 2");
                 // Logout sends nothing to Unity and does nothing when no session exists.
                 if (VK.isLoggedIn()) {
                     Logger.Debug("VKBridge.logout 3");
                     VK.logout();
                     Logger.Debug("VKBridge.logout 4");
                 }
                 Logger.Debug("VKBridge.logout 5");
             }
        });
        Logger.Debug("VKBridge.logout 6");
    }

    public static void SharePicture(final String U3DNotifyClass, final String U3DNotifyMethod, final String path)
    {
        VKBridge.U3DNotifyClass = U3DNotifyClass;
        VKBridge.U3DNotifyMethod = U3DNotifyMethod;
        VKBridge.imagePathString = path;
        Logger.Debug("VKBridge.share 1");
        Logger.Debug(path);

        // Unlike the login path, this posts straight from the caller's thread without going
        // through the UI thread.
        if (VK.isLoggedIn()) {
            InitSDK.SDKManager().sharePost(Uri.parse(path));
        }else{
            login2();
        }

        Logger.Debug("VKBridge.share 2");
    }

    public static void SavePicture(final String U3DNotifyClass, final String U3DNotifyMethod)
    {
        VKBridge.U3DNotifyClass = U3DNotifyClass;
        VKBridge.U3DNotifyMethod = U3DNotifyMethod;

        // When logged in, the pick starts at once; otherwise login3 logs in first and then starts
        // it.
        if (VK.isLoggedIn()) {
            InitSDK.SDKManager().requestPhoto(UnityPlayer.currentActivity);
        }else{
            login3();
        }
    }

    // The value may be an access token, so it is not written to the log.
    static void notifyVKLoginResult(String vkId){
        Logger.Debug("VKBridge.notifyVKLoginResult 1");
        // Send failures are caught and logged, so they never reach the login listener.
        try {
            Logger.Debug("VKBridge.notifyVKLoginResult 2");
            unity3dSendMessage(vkId);
            Logger.Debug("VKBridge.notifyVKLoginResult 3");
        } catch (Exception e) {
            Logger.Error("VKBridge.notifyVKLoginResult 4",e);
        }
        Logger.Debug("VKBridge.notifyVKLoginResult 5");
    }

    public static void unity3dSendMessage(String msg){
        Logger.Debug("VKBridge.unity3dSendMessage 1");
        // Uses the last target stored by a setup method; before any setup, both names are null.
        UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, msg);
        Logger.Debug("VKBridge.unity3dSendMessage 2");
    }
}
