/*
 * Tests VKBridge's login, picture sharing and logout against VK's SDK. An interceptor in the SDK's
 * OkHttp client answers each API method from ANSWERS and records each request body. Login and
 * picking run through MyVK, which the bridge starts; the test builds it, gives it the login or
 * picker result and checks that it finishes. Unity gets "1" when a share or save succeeds and "2"
 * when it fails; login answers with the user id or token, or with an empty string. Uploads run off
 * the test thread, so those tests poll for Unity's message.
 */
package com.brarotra.vk;

import static android.app.Activity.*;
import static android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;

import com.brarotra.GameTestBase;
import com.unity3d.player.UnityPlayer;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.ui.VKWebViewAuthActivity;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.*;
import okio.Buffer;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

public class VKBridgeTest extends GameTestBase {
    /**
     * Token data in the form the login activity returns; user_id 42 becomes the owner in
     * photo42_7.
     */
    private static final String TOKEN = "access_token=token&expires_in=0&user_id=42";
    /**
     * Keyed by the last path segment of the URL, so the upload host's /upload maps to "upload".
     */
    private static final Map<String, String> ANSWERS = Map.of(
            "photos.getWallUploadServer", "{\"response\":{\"upload_url\":\"https://pu.vk.com/upload\"}}",
            "upload", "{\"server\":3,\"photo\":\"p\",\"hash\":\"h\"}",
            "photos.saveWallPhoto", "{\"response\":[{\"owner_id\":42,\"id\":7}]}",
            "wall.post", "{\"response\":{\"post_id\":9}}");
    /**
     * Last decoded body per method, written from OkHttp's thread.
     */
    private final Map<String, String> sent = new ConcurrentHashMap<>();
    /**
     * When set, only wall.post returns a VK error, so the upload succeeds and the post fails.
     */
    private volatile boolean serverError;
    private String photo;

    /** VK's servers: an interceptor in VK's own OkHttp client answers as they would. */
    @Before
    public void standInForVkServers() throws Exception {
        VKBridge.setDebug(true);
        // The photo's bytes are plain text, so the upload body can be matched against them.
        photo = Files.writeString(new File(activity.getFilesDir(), "photo.jpg").toPath(), "PHOTO-BYTES").toString();
        VK.apiManager.getConfig().getOkHttpProvider().updateClient(builder -> builder.addInterceptor(chain -> {
            Request request = chain.request();
            Buffer body = new Buffer();
            request.body().writeTo(body);
            List<String> path = request.url().pathSegments();
            String method = path.get(path.size() - 1);
            // Bodies are stored URL-decoded, so assertions can match text like
            // attachments=photo42_7 literally.
            sent.put(method, URLDecoder.decode(body.readUtf8(), "UTF-8"));
            String answer = serverError && method.equals("wall.post")
                    ? "{\"error\":{\"error_code\":100,\"error_msg\":\"failed\"}}" : ANSWERS.get(method);
            return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.parse("application/json"), answer)).build();
        }));
    }

    /** MyVK, started by the game, opens VK's login or the picker, gets their result and closes. */
    private void myVk(Intent start, Intent opens, int resultCode, Intent data) {
        assertEquals(MyVK.class.getName(), start.getComponent().getClassName());
        // Building MyVK runs its start-up, which opens the login or the picker; answer then
        // returns the given result to it.
        MyVK screen = Robolectric.buildActivity(MyVK.class, start).setup().get();
        answer(screen, opens, resultCode, data);
        // MyVK must close itself after each result these tests give it.
        assertTrue(screen.isFinishing());
    }

    private void login(int resultCode, String tokenData) {
        myVk(shadow.getNextStartedActivity(), new Intent(activity, VKWebViewAuthActivity.class),
                resultCode, new Intent().putExtra("extra-token-data", tokenData));
    }

    private void pick(boolean picked) {
        IntentForResult request = shadow.getNextStartedActivityForResult();
        // The bridge starts MyVK for result with IMAGE_REQ_CODE when an image must be picked.
        assertEquals(InitSDK.IMAGE_REQ_CODE, request.requestCode);
        myVk(request.intent, new Intent(Intent.ACTION_PICK).setType("image/*"), picked ? RESULT_OK : RESULT_CANCELED,
                new Intent().setData(Uri.withAppendedPath(EXTERNAL_CONTENT_URI, "7")));
    }

    private static List<String> awaitGame() throws InterruptedException {
        // Polls for up to about ten seconds for the first message to arrive.
        for (int i = 0; i < 1000 && received().isEmpty(); i++)
            Thread.sleep(10);
        return received();
    }

    private void assertSent(String method, String... parts) {
        // Substring checks, since each body holds further parameters.
        for (String part : parts)
            assertTrue(method + " has " + part, sent.get(method).contains(part));
    }

    @Test
    public void initSdkLogsInAndSendsUserIdThenInitSdk2SendsToken() {
        // initSDK answers with the user id and initSDK2 with the access token.
        VKBridge.initSDK("VK", "OnLogin");
        login(RESULT_OK, TOKEN);
        assertTrue(VK.isLoggedIn());
        VKBridge.initSDK2("VK", "OnLogin");
        login(RESULT_OK, TOKEN);
        assertEquals(List.of("42", "token"), received());
        assertArrayEquals(new String[]{"VK", "OnLogin", "42"}, UnityPlayer.messages.get(0));
    }

    @Test
    public void failedOrInvalidLoginClosesMyVkAndSendsEmptyIdOrShareFailure() {
        VKBridge.initSDK("VK", "OnLogin");
        // A cancelled login sends an empty id.
        login(RESULT_CANCELED, "error=access_denied");
        VKBridge.initSDK("VK", "OnLogin");
        // This token is treated as invalid, so the game again gets an empty id.
        login(RESULT_OK, "access_token=old&user_id=42&expires_in=1&created=1");
        // While logged out, sharing first opens login, and its cancel reports "2".
        VKBridge.SharePicture("VK", "OnShare", photo);
        login(RESULT_CANCELED, "error=access_denied");
        VKBridge.SavePicture("VK", "OnSave");
        login(RESULT_CANCELED, "error=access_denied");
        assertEquals(List.of("", "", "2", "2"), received());
    }

    @Test
    public void sharePictureLoggedInUploadsPhotoAndPostsIt() throws Exception {
        // With a saved token, the bridge skips login and posts at once.
        VK.saveAccessToken(activity, 42, "token", null);
        VKBridge.SharePicture("VK", "OnShare", photo);
        assertEquals(List.of("1"), awaitGame());
        assertSent("upload", "PHOTO-BYTES");
        // saveWallPhoto gets server, photo and hash from the upload answer, and wall.post attaches
        // photo<owner>_<id> built from saveWallPhoto's answer.
        assertSent("photos.saveWallPhoto", "server=3", "photo=p", "hash=h");
        assertSent("wall.post", "attachments=photo42_7", "message=send photo");
        UnityPlayer.messages.clear();
        serverError = true;
        VKBridge.SharePicture("VK", "OnShare", photo);
        assertEquals(List.of("2"), awaitGame());
    }

    @Test
    public void sharePictureLoggedOutPostsAfterLogin() throws Exception {
        VKBridge.SharePicture("VK", "OnShare", photo);
        // Nothing reaches the server before login completes.
        assertTrue(sent.isEmpty());
        login(RESULT_OK, TOKEN);
        assertEquals(List.of("1"), awaitGame());
        assertSent("wall.post", "attachments=photo42_7", "message=send photo");
    }

    @Test
    public void savePicturePostsPickedImageWhenLoggedInOrAfterLogin() throws Exception {
        mediaStore(new File(photo));
        VK.saveAccessToken(activity, 42, "token", null);
        var shared = new ArrayList<Integer>();
        // Starts a share whose callback collects result codes; its picker is then cancelled, which
        // gives CANCEL.
        InitSDK.SDKManager().setVKShare(activity, "", "", null, "", shared::add);
        pick(false);
        // Already logged in, SavePicture goes straight to the picker.
        VKBridge.SavePicture("VK", "OnSave");
        pick(true);
        assertEquals(List.of("1"), awaitGame());
        assertEquals("VK.OnSave.1", String.join(".", UnityPlayer.messages.get(0)));
        assertSent("upload", "PHOTO-BYTES");
        assertSent("wall.post", "attachments=photo42_7");
        UnityPlayer.messages.clear();
        serverError = true;
        VK.logout();
        VKBridge.SavePicture("VK", "OnSave");
        // Logged out, SavePicture opens login first rather than the picker.
        assertNotEquals(InitSDK.IMAGE_REQ_CODE, shadow.getNextStartedActivityForResult().requestCode);
        login(RESULT_OK, TOKEN);
        pick(true);
        // After the pick, no further activity is started.
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals(List.of("2"), awaitGame());
        // The callback given to setVKShare also got the outcomes of the later SavePicture runs, in
        // order.
        assertEquals(List.of(InitSDK.CANCEL, InitSDK.SUCCESS, InitSDK.ERROR), shared);
    }

    @Test
    public void logoutEndsSessionOnlyWhenLoggedIn() {
        // A cookie like one left behind by a web login.
        CookieManager.getInstance().setCookie("https://vk.com", "remixsid=1");
        VKBridge.logout();
        // When not logged in, logout leaves cookies in place.
        assertNotNull(CookieManager.getInstance().getCookie("https://vk.com"));
        VK.saveAccessToken(activity, 42, "token", null);
        VKBridge.logout();
        assertFalse(VK.isLoggedIn());
        // When logged in, logout also clears VK's web cookies.
        assertNull(CookieManager.getInstance().getCookie("https://vk.com"));
    }

    @Test
    public void setDebugFalseSilencesDebugAndError() {
        VKBridge.setDebug(false);
        ShadowLog.clear();
        VKBridge.logout();
        // Logger.Error is silenced by the same flag as debug output.
        Logger.Error("failed");
        // Both kinds of output are logged under the tag BraroTra.VKBridge.
        assertTrue(ShadowLog.getLogsForTag("BraroTra.VKBridge").isEmpty());
        VKBridge.setDebug(true);
        Logger.Error("failed");
        assertTrue(ShadowLog.getLogsForTag("BraroTra.VKBridge").stream()
                .anyMatch(item -> item.type == Log.ERROR && item.msg.equals("failed")));
    }
}
