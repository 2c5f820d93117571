/*
 * Tests GcmManager's token registration against a local HTTP server that records each request path
 * and answers with a chosen status. The game's player prefs supply SenderId, UserId and NotifyUrl,
 * and after a registration the int "gcm" holds 1 after a 200 answer and 0 otherwise. With Play
 * Services, Initiate starts RegistrationIntentService, which the test then runs by hand; without
 * them, the server gets a null token. The tests also check that a token refresh restarts
 * registration and that a push message becomes a notification opening UnityPlayerActivity.
 */
package com.brarotra.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;

import com.brarotra.GameTestBase;
import com.brarotra.superking.UnityPlayerActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.*;

import org.junit.*;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;

public class GcmTest extends GameTestBase {
    private HttpServer server;
    /**
     * A Vector, because the server thread appends while the test thread reads.
     */
    private final List<String> requests = new Vector<>();
    /**
     * Status the server answers with; a test changes it between registrations.
     */
    private int status = 200;
    private SharedPreferences prefs;

    @Before
    public void startGameServer() throws Exception {
        // Port 0 picks a free port, and NotifyUrl below reads the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // Settings are stored in the game's player-prefs file, with NotifyUrl pointing at this
        // server.
        prefs = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", 0);
        prefs.edit().putString("SenderId", "s1").putString("UserId", "u1")
                .putString("NotifyUrl", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    @After
    public void stopGameServer() {
        server.stop(0);
    }

    @Test
    public void withoutPlayServicesTheServerGetsTheClearToken() throws Exception {
        GcmManager.Initiate();
        received();
        // The request is sent off the test thread, so the test polls for up to about ten seconds.
        for (int i = 0; i < 1000 && requests.isEmpty(); i++)
            Thread.sleep(10);
        assertEquals(List.of("/updateGcmToken?user_id=u1&gcm_token=null"), requests);
        // Even with a 200 answer, the clear-token path leaves gcm at 0.
        assertEquals(0, prefs.getInt("gcm", -1));
    }

    @Test
    public void withPlayServicesTheServerGetsTheIssuedToken() {
        // The token expected in the request, fetched for sender s1 with the GCM scope.
        String token = InstanceID.getInstance(activity).getToken("s1", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        assertEquals(1, register());
        assertEquals(List.of("/updateGcmToken?user_id=u1&gcm_token=" + token), requests);
        // A 500 answer makes registration record 0.
        status = 500;
        assertEquals(0, register());
        // Without SenderId no further request reaches the server, so the count stays at 2.
        prefs.edit().remove("SenderId").commit();
        register();
        assertEquals(2, requests.size());
    }

    private int register() {
        // Play Services are mocked only while Initiate runs; the service it starts is handled
        // after the mock closes.
        try (MockedStatic<?> api = playServicesAvailable()) {
            GcmManager.Initiate();
            received();
        }
        Intent started = shadow.getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // Runs the service's work on the test thread; its outcome shows up in prefs.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        return prefs.getInt("gcm", -1);
    }

    @Test
    public void tokenRefreshRegistersAgain() {
        // A token refresh must start RegistrationIntentService again.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        assertEquals(RegistrationIntentService.class.getName(),
                app.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pushMessageShowsANotificationThatOpensTheGame() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        push("Title", "Come back", 7);
        Notification shown = shadowOf(manager).getNotification(7);
        assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(manager.getNotificationChannel(shown.getChannelId()));
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        push(null, "No title", 8);
        // A null title falls back to "Super King".
        assertEquals("Super King", shadowOf(manager).getNotification(8).extras.getString(Notification.EXTRA_TITLE));
        push("Title", "ok", 9);
        // A message whose text is "ok" posts no notification, so id 9 stays empty.
        assertNull(shadowOf(manager).getNotification(9));
    }

    private static void push(String title, String text, int id) {
        // Extras as the push carries them: t is the title, c the text, id the notification id as a
        // string, and from the sender id s1.
        Intent message = new Intent().putExtra("t", title).putExtra("c", text).putExtra("id", "" + id).putExtra("from", "s1");
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
    }
}
