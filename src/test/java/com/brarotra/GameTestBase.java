package com.brarotra;

import com.brarotra.superking.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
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

    /** Runs what is posted to the main thread, then gives the texts the game received so far. */
    protected static List<String> received() {
        ShadowLooper.idleMainLooper();
        List<String> texts = new ArrayList<>();
        for (String[] message : UnityPlayer.messages)
            texts.add(message[2]);
        return texts;
    }
}
