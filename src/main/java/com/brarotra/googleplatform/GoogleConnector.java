/*
 * Signs the player in to Google for the bridges and hands the account's id and email to the one
 * registered callback. connectGoogle answers at once from the account already signed in; otherwise
 * it starts Google's sign-in activity for a result. That result returns through the activity to
 * handleSignInResult or handleCredentialLoginResult, which report the account or a failure.
 * Sign-out and revoke each build a fresh client from the same options.
 */
package com.brarotra.googleplatform;

import android.content.Intent;

import com.brarotra.CommonDefine;
import com.brarotra.GooglePlusBridge;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

/**
 * Google sign-in for the bridges. A login reports the account already signed in, or starts
 * Google's sign-in, whose result comes back through GooglePlusBridge.handleActivityResult; its
 * request code is the one handed on whatever the result, so that a cancel is reported too.
 */
public class GoogleConnector {
    /**
     * Shared by all callers, so the callback set here is the one every later login reports to.
     */
    public static GoogleConnector instance = new GoogleConnector();

    public interface GoogleLoginCallback {
        void onLoginFinished(String googleID, String googleEmail);
    }

    /**
     * Null until setLoginCallback; while null, a successful login reports nothing, but a failed
     * one still reaches GooglePlusBridge.
     */
    private GoogleLoginCallback loginCallback;

    public void setLoginCallback(GoogleLoginCallback callback) {
        loginCallback = callback;
    }

    public boolean isGooglePlayAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(UnityPlayer.currentActivity)
                == ConnectionResult.SUCCESS;
    }

    /**
     * Built anew on each call with the default sign-in options plus email, so every request asks
     * for the same scopes.
     */
    private GoogleSignInClient client() {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().build();
        return GoogleSignIn.getClient(UnityPlayer.currentActivity, options);
    }

    public void connectGoogle() {
        // A remembered account skips the sign-in screen entirely and is reported at once.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(UnityPlayer.currentActivity);
        if (account != null)
            loginFinished(account);
        else
            UnityPlayer.currentActivity.startActivityForResult(client().getSignInIntent(),
                    CommonDefine.CredentialLogin);
    }

    private void loginFinished(GoogleSignInAccount account) {
        if (loginCallback != null)
            loginCallback.onLoginFinished(account.getId(), account.getEmail());
    }

    public void handleSignInResult(int requestCode, int resultCode, Intent data) {
        // A cancel or an error leaves the task unsuccessful; that goes to GooglePlusBridge
        // directly with false and no id or email, not through the callback.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        if (task.isSuccessful() && task.getResult() != null)
            loginFinished(task.getResult());
        else
            GooglePlusBridge.notifyGoogleLoginResult(false, null, null);
    }

    /**
     * Takes the same path as a sign-in result, since connectGoogle starts its sign-in under
     * CommonDefine.CredentialLogin.
     */
    public void handleCredentialLoginResult(int requestCode, int resultCode, Intent data) {
        handleSignInResult(requestCode, resultCode, data);
    }

    /**
     * signOut only ends this session, while revokeAccess in cleanDefaultAccount also withdraws the
     * app's granted access; neither waits for its task.
     */
    public void disconnectGoogle() {
        client().signOut();
    }

    public void cleanDefaultAccount() {
        client().revokeAccess();
    }
}
