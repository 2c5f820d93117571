/*
 * Bridges Unity script calls to GoogleConnector and to the Play age-signals API, and reports each
 * outcome back to Unity as a JSON string. initSDK has to run first: it stores the Unity object and
 * method names that unity3dSendMessage targets for every later message, then reports whether
 * Google Play is available. login, logout, quit and cleanDefaultAccount post their GoogleConnector
 * calls to the UI thread. login registers a shared callback that forwards the account ID and email
 * through notifyGoogleLoginResult. handleActivityResult routes returned activity results by
 * request code, and getAgeSignal answers asynchronously from Task listeners.
 */
package com.brarotra;

import android.app.Activity;
import android.content.Intent;

import com.brarotra.googleplatform.GoogleConnector;
import com.google.android.gms.tasks.Task;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlusBridge {
    /**
     * Unity target for every message sent from this class; both stay null until initSDK sets them.
     */
    private static String U3DNotifyClass;
    private static String U3DNotifyMethod;

    /**
     * One callback instance is reused by every login call, and it only ever reports success,
     * because onLoginFinished always passes true.
     */
    private static final GoogleConnector.GoogleLoginCallback googleLoginCallback = new GoogleConnector.GoogleLoginCallback() {

        @Override
        public void onLoginFinished(String googleID, String googleEmail) {
            notifyGoogleLoginResult(true, googleID, googleEmail);
        }
    };


    public static void initSDK(final String unityObject, final String unityMethod) {
        U3DNotifyClass = unityObject;
        U3DNotifyMethod = unityMethod;

        // The init reply carries act, err and a supportGP flag taken from isGooglePlayAvailable;
        // if a JSONException occurs, Unity gets no init message at all.
        JSONObject data = new JSONObject();
        try {
            data.put("act", CommonDefine.Action_init);
            data.put("err", CommonDefine.ERROR_SUCCESS);
            data.put("supportGP", GoogleConnector.instance.isGooglePlayAvailable());
            unity3dSendMessage(data.toString());
        } catch (JSONException ignore) {
        }
    }

    /**
     * Request codes not matched here fall to default and are ignored. For the two sign-in codes
     * and the games permission code, a result other than RESULT_OK is dropped without telling
     * Unity. CredentialLogin is forwarded whatever the resultCode, so the connector also sees
     * cancellations.
     */
    public static void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case CommonDefine.GooglePlusSignin2:
                if (resultCode == Activity.RESULT_OK)
                    GoogleConnector.instance.handleSignInResult(requestCode, resultCode, data);
                break;
            case CommonDefine.GooglePlusSignin:
                if (resultCode == Activity.RESULT_OK) {
                    // On success of this request the returned data is not read; connectGoogle is
                    // simply started again.
                    GoogleConnector.instance.connectGoogle();
                }
                break;

            case CommonDefine.PERMISSION_REQUEST_GAMES:
                if (resultCode == Activity.RESULT_OK) {
                    // The connector gets the permission result first, then Unity is told with
                    // Action_Permission and ERROR_SUCCESS.
                    GoogleConnector.instance.handleSignInResult(requestCode, resultCode, data);
                    JSONObject response = new JSONObject();
                    try {
                        response.put("act", CommonDefine.Action_Permission);
                        response.put("err", CommonDefine.ERROR_SUCCESS);
                        unity3dSendMessage(response.toString());
                    } catch (JSONException ignore) {
                    }
                }
                break;

            case CommonDefine.CredentialLogin:
                GoogleConnector.instance.handleCredentialLoginResult(requestCode, resultCode, data);
                break;

            default:
                break;
        }
    }

    public static void quit() {
        // quit and logout do the same thing: each posts disconnectGoogle to the UI thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleConnector.instance.disconnectGoogle();
            }
        });
    }

    public static void login() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The callback is set before connectGoogle starts, so a sign-in completed by this
                // connect already has a listener.
                GoogleConnector.instance.setLoginCallback(googleLoginCallback);
                GoogleConnector.instance.connectGoogle();
            }
        });
    }

    public static void logout() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleConnector.instance.disconnectGoogle();
            }
        });
    }

    public static void cleanDefaultAccount() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleConnector.instance.cleanDefaultAccount();
            }
        });
    }

    /**
     * A success sends ext as the Google ID and ext2 as the email. A failure sends only act and
     * err, with err set to ERROR_UNKNOWN.
     */
    public static void notifyGoogleLoginResult(boolean isSuccess, String googleID, String googleEmail) {
        JSONObject reponse = new JSONObject();
        try {
            reponse.put("act", CommonDefine.Action_login);
            reponse.put("err", isSuccess ? CommonDefine.ERROR_SUCCESS : CommonDefine.ERROR_UNKNOWN);
            if (isSuccess) {
                reponse.put("ext", googleID);
                reponse.put("ext2", googleEmail);
            }
            unity3dSendMessage(reponse.toString());
        } catch (JSONException ignore) {
        }
    }

    /**
     * A new manager is built from the current Unity context on every call. The answer reaches
     * Unity later through the Task listeners, not through this method's return.
     */
    public static void getAgeSignal() {
        AgeSignalsManager ageSignalsManager =
                AgeSignalsManagerFactory.create(UnityPlayer.currentContext);

        // Build the request.
        AgeSignalsRequest ageSignalsRequest =
                AgeSignalsRequest.builder().build();

        Task<AgeSignalsResult> ageSignalsResultTask = ageSignalsManager.checkAgeSignals(ageSignalsRequest);

        ageSignalsResultTask.addOnSuccessListener(result -> {
            JSONObject obj = buildAgeSignalJson(CommonDefine.ERROR_SUCCESS);
            try {
                // Each age field is added only when it is non-null. For example, a result with a
                // status and ageLower but no ageUpper gives act, err, userStatus and ageLower, and
                // no ageUpper key.
                Integer status = result.userStatus();
                if (status != null) {
                    obj.put("userStatus", status);
                }
                Integer lower = result.ageLower();
                if (lower != null) {
                    obj.put("ageLower", lower);
                }
                Integer upper = result.ageUpper();
                if (upper != null) {
                    obj.put("ageUpper", upper);
                }
            } catch (JSONException ignore) {
            }
            unity3dSendMessage(obj.toString());
        });

        ageSignalsResultTask.addOnFailureListener(e -> {
            JSONObject obj = buildAgeSignalJson(CommonDefine.ERROR_UNKNOWN);
            try {
                // errorCode stays 0 for any exception that is not an AgeSignalsException. A null
                // getMessage makes put drop the errorMsg key, so Unity should treat it as
                // optional.
                int errorCode = 0;
                if (e instanceof AgeSignalsException) {
                    errorCode = ((AgeSignalsException) e).getErrorCode();
                }
                obj.put("errorCode", errorCode);
                obj.put("errorMsg", e.getMessage());
            } catch (JSONException ignore) {
            }
            unity3dSendMessage(obj.toString());
        });
    }

    /**
     * Shared header for both age-signal replies: act is 104 and err is the given code, and the
     * caller adds the remaining fields.
     */
    private static JSONObject buildAgeSignalJson(int errorCode) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("act", 104);
            obj.put("err", errorCode);
        } catch (JSONException ignore) {
        }
        return obj;
    }

    public static void unity3dSendMessage(final String _msg) {

        // Passes the string unchanged to the GameObject and method stored by initSDK.
        UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, _msg);
    }
}
