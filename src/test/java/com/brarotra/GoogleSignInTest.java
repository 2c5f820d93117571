/*
 * Drives GooglePlusBridge's sign-in flow through Robolectric. login starts Google's sign-in
 * activity for result, and the test feeds the returned intent back through the activity shadow.
 * The bridge then answers Unity with act 2 JSON carrying the account id and email, or with err
 * -200. Each test starts from a fresh listener and an empty message list. Further tests cover the
 * three sign-out calls, the routing of activity results by request code, and the age-signals query
 * with a fake manager.
 */
package com.brarotra;

import static android.app.Activity.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import android.content.Intent;
import com.google.android.gms.auth.api.signin.*;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;
import com.google.android.play.agesignals.*;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;
import com.unity3d.player.UnityPlayer;
import java.util.*;
import org.junit.*;
import org.mockito.MockedStatic;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class GoogleSignInTest extends GameTestBase {
    /**
     * Expected success message: ext is ACCOUNT's id and ext2 its email.
     */
    static final String SIGNED_IN = "{\"act\":2,\"err\":1,\"ext\":\"1001\",\"ext2\":\"king@example.com\"}";
    static final String FAILED = "{\"act\":2,\"err\":-200}";
    /**
     * Account built through the Play Services factory; its id and email are what SIGNED_IN
     * expects.
     */
    static final GoogleSignInAccount ACCOUNT = GoogleSignInAccount.zaa("1001", null, "king@example.com",
            null, null, null, null, 0L, "obfuscated", new HashSet<>());

    @Before
    public void signedOut() {
        zbn.zba(activity).zbb();
        GooglePlusBridge.initSDK("GameManager", "OnGoogleSignInMessage");
        // initSDK sends an act 1 message, so the list is cleared and each test sees only its own
        // messages.
        UnityPlayer.messages.clear();
    }

    /** The result intent as Google's sign-in activity returns it. */
    static Intent signInResult(GoogleSignInAccount account, int status) {
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", new Status(status));
    }

    IntentForResult startedSignIn() {
        // Takes the next for-result start and checks that the bridge used request code 2225 for
        // sign-in.
        IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(2225, started.requestCode);
        return started;
    }

    @Test
    public void initSDKTellsWhetherPlayServicesExist() {
        // This first call runs without Play Services and reports supportGP false; the second runs
        // inside the mock and reports true.
        GooglePlusBridge.initSDK("GameManager", "OnGoogleSignInMessage");
        try (MockedStatic<?> api = playServicesAvailable()) {
            GooglePlusBridge.initSDK("GameManager", "OnGoogleSignInMessage");
        }
        assertArrayEquals(new String[]{"GameManager", "OnGoogleSignInMessage", "{\"act\":1,\"err\":1,\"supportGP\":false}"},
                UnityPlayer.messages.get(0));
        assertEquals("{\"act\":1,\"err\":1,\"supportGP\":true}", received().get(1));
    }

    @Test
    public void loginReportsTheSignedInAccountOrTheCancel() {
        GooglePlusBridge.login();
        // A cancel result with status 12501 and no account gives FAILED.
        shadow.receiveResult(startedSignIn().intent, RESULT_CANCELED, signInResult(null, 12501));
        GooglePlusBridge.login();
        shadow.receiveResult(startedSignIn().intent, RESULT_OK, signInResult(ACCOUNT, 0));
        assertEquals(List.of(FAILED, SIGNED_IN), received());
    }

    @Test
    public void signingOutForgetsTheAccount() {
        for (Runnable signOut : List.<Runnable>of(GooglePlusBridge::logout, GooglePlusBridge::quit,
                GooglePlusBridge::cleanDefaultAccount)) {
            // Stores ACCOUNT as already signed in, so the next login answers from it without
            // starting any activity.
            zbn.zba(activity).zbc(GoogleSignInOptions.DEFAULT_SIGN_IN, ACCOUNT);
            GooglePlusBridge.login();
            assertNull(shadow.getNextStartedActivityForResult());
            signOut.run();
            GooglePlusBridge.login();
            // After each sign-out, login must start the sign-in activity again, which shows the
            // account was forgotten.
            startedSignIn();
        }
        // Only the three silent sign-ins answer; the sign-ins started after sign-out get no
        // result, so they send nothing.
        assertEquals(List.of(SIGNED_IN, SIGNED_IN, SIGNED_IN), received());
    }

    @Test
    public void handleActivityResultRoutesByRequestCode() {
        GooglePlusBridge.login();
        startedSignIn();
        Intent cancelled = signInResult(null, 12501);
        GooglePlusBridge.handleActivityResult(2224, RESULT_CANCELED, cancelled);
        GooglePlusBridge.handleActivityResult(1122, RESULT_CANCELED, signInResult(ACCOUNT, 0));
        GooglePlusBridge.handleActivityResult(2223, RESULT_CANCELED, null);
        // With RESULT_CANCELED, none of the three request codes starts sign-in or messages Unity.
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals(List.of(), received());
        // With RESULT_OK, 2223 starts sign-in again, and the next two calls produce, in order,
        // FAILED, SIGNED_IN and an act 103 message.
        GooglePlusBridge.handleActivityResult(2223, RESULT_OK, null);
        startedSignIn();
        GooglePlusBridge.handleActivityResult(2224, RESULT_OK, cancelled);
        GooglePlusBridge.handleActivityResult(1122, RESULT_OK, signInResult(ACCOUNT, 0));
        assertEquals(List.of(FAILED, SIGNED_IN, "{\"act\":103,\"err\":1}"), received());
    }

    @Test
    public void getAgeSignalReportsTheResultOrTheFailure() {
        // Unstubbed, the query fails, and the bridge reports err -200 with the error code and its
        // message.
        GooglePlusBridge.getAgeSignal();
        assertEquals("{\"act\":104,\"err\":-200,\"errorCode\":-2,\"errorMsg\":\"-2: Age Signals Error: -2\"}",
                received().get(0));
        FakeAgeSignalsManager fake = new FakeAgeSignalsManager();
        // installId is set but is absent from the expected message, so the bridge forwards only
        // userStatus and ageLower.
        fake.setNextAgeSignalsResult(AgeSignalsResult.builder().setUserStatus(0).setAgeLower(13)
                .setInstallId("install").build());
        try (MockedStatic<AgeSignalsManagerFactory> factory = mockStatic(AgeSignalsManagerFactory.class)) {
            factory.when(() -> AgeSignalsManagerFactory.create(any())).thenReturn(fake);
            GooglePlusBridge.getAgeSignal();
        }
        assertEquals("{\"act\":104,\"err\":1,\"userStatus\":0,\"ageLower\":13}", received().get(1));
    }
}
