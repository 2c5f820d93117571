package com.brarotra;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;

import com.brarotra.superking.UnityPlayerActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the game's activity as Android does; the bridges run on it through UnityPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected ActivityController<UnityPlayerActivity> game;
    protected UnityPlayerActivity activity;

    @Before
    public void startGame() {
        UnityPlayer.messages.clear();
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = game.get();
    }

    /** Google Play services answer as installed until the returned mock is closed. */
    protected static MockedStatic<GoogleApiAvailability> playServicesAvailable() {
        MockedStatic<GoogleApiAvailability> api = mockStatic(GoogleApiAvailability.class);
        GoogleApiAvailability available = mock(GoogleApiAvailability.class);
        when(available.isGooglePlayServicesAvailable(any())).thenReturn(ConnectionResult.SUCCESS);
        api.when(GoogleApiAvailability::getInstance).thenReturn(available);
        return api;
    }

    /** Runs what is posted to the main thread, then gives the texts the game received so far. */
    protected static List<String> received() {
        ShadowLooper.idleMainLooper();
        List<String> texts = new ArrayList<>();
        for (String[] message : UnityPlayer.messages)
            texts.add(message[2]);
        return texts;
    }
}
