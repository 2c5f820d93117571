package com.brarotra;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.MatrixCursor;
import android.os.ParcelFileDescriptor;

import com.brarotra.superking.UnityPlayerActivity;
import com.google.android.gms.common.*;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.*;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

/**
 * Starts the game's activity as Android does; the bridges run on it through UnityPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected ActivityController<UnityPlayerActivity> game;
    protected UnityPlayerActivity activity;
    protected ShadowActivity shadow;
    protected ShadowApplication app;

    @Before
    public void startGame() {
        UnityPlayer.messages.clear();
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = game.get();
        shadow = shadowOf(activity);
        app = shadowOf(activity.getApplication());
    }

    /** Google Play services answer as installed until the returned mock is closed. */
    protected static MockedStatic<GoogleApiAvailability> playServicesAvailable() {
        MockedStatic<GoogleApiAvailability> api = mockStatic(GoogleApiAvailability.class);
        GoogleApiAvailability available = mock(GoogleApiAvailability.class);
        when(available.isGooglePlayServicesAvailable(any())).thenReturn(ConnectionResult.SUCCESS);
        api.when(GoogleApiAvailability::getInstance).thenReturn(available);
        return api;
    }

    /** MediaStore answers each row with the file: its DATA column and its bytes. */
    protected static void mediaStore(File file) throws Exception {
        ContentProvider media = mock(ContentProvider.class, withSettings().useConstructor().defaultAnswer(CALLS_REAL_METHODS));
        var cursor = new MatrixCursor(new String[]{"_data"});
        cursor.addRow(new Object[]{file});
        doReturn(cursor).when(media).query(any(), any(), any(), any(), any());
        doReturn(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).when(media).openFile(any(), any());
        ContentProviderController.of(media).create("media");
    }

    /** Answers what the activity started for a result; gives its request code. */
    protected static int answer(Activity by, Intent expected, int result, Intent data) {
        var started = shadowOf(by).getNextStartedActivityForResult();
        assertTrue(expected.filterEquals(started.intent));
        shadowOf(by).receiveResult(started.intent, result, data);
        return started.requestCode;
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
