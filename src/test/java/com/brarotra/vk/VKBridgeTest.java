package com.brarotra.vk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.CookieManager;

import com.brarotra.GameTestBase;
import com.unity3d.player.UnityPlayer;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.ui.VKWebViewAuthActivity;

import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.*;
import okio.Buffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

public class VKBridgeTest extends GameTestBase {
    private static final String TOKEN = "access_token=token&expires_in=0&user_id=42";
    private static final Map<String, String> ANSWERS = Map.of(
            "photos.getWallUploadServer", "{\"response\":{\"upload_url\":\"https://pu.vk.com/upload\"}}",
            "upload", "{\"server\":3,\"photo\":\"p\",\"hash\":\"h\"}",
            "photos.saveWallPhoto", "{\"response\":[{\"owner_id\":42,\"id\":7}]}",
            "wall.post", "{\"response\":{\"post_id\":9}}");
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Map<String, String> sent = new ConcurrentHashMap<>();
    private volatile boolean serverError;
    private String photo;

    /** VK's servers: an interceptor in VK's own OkHttp client answers as they would. */
    @Before
    public void standInForVkServers() throws Exception {
        VKBridge.setDebug(true);
        photo = Files.writeString(folder.newFile("photo.jpg").toPath(), "PHOTO-BYTES").toString();
        VK.apiManager.getConfig().getOkHttpProvider().updateClient(builder -> builder.addInterceptor(chain -> {
            Request request = chain.request();
            Buffer body = new Buffer();
            request.body().writeTo(body);
            List<String> path = request.url().pathSegments();
            String method = path.get(path.size() - 1);
            sent.put(method, URLDecoder.decode(body.readUtf8(), "UTF-8"));
            String answer = serverError && method.equals("wall.post")
                    ? "{\"error\":{\"error_code\":100,\"error_msg\":\"failed\"}}" : ANSWERS.get(method);
            return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.parse("application/json"), answer)).build();
        }));
    }

    /** MyVK, started by the game, starts VK's auth and gets its result as VK's login returns it. */
    private void login(int resultCode, String tokenData) {
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyVK.class.getName(), start.getComponent().getClassName());
        MyVK screen = Robolectric.buildActivity(MyVK.class, start).setup().get();
        IntentForResult auth = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(VKWebViewAuthActivity.class.getName(), auth.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(auth.intent, resultCode, new Intent().putExtra("extra-token-data", tokenData));
        assertTrue(screen.isFinishing());
    }

    private static List<String> awaitGame() throws InterruptedException {
        for (int i = 0; i < 1000 && received().isEmpty(); i++)
            Thread.sleep(10);
        return received();
    }

    private void assertSent(String method, String... parts) {
        for (String part : parts)
            assertTrue(method + " has " + part, sent.get(method).contains(part));
    }

    private void assertImageRequest() {
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InitSDK.IMAGE_REQ_CODE, request.requestCode);
        assertEquals(MyVK.class.getName(), request.intent.getComponent().getClassName());
    }

    @Test
    public void initSdkLogsInAndSendsUserIdThenInitSdk2SendsToken() {
        VKBridge.initSDK("VK", "OnLogin");
        login(Activity.RESULT_OK, TOKEN);
        assertTrue(VK.isLoggedIn());
        VKBridge.initSDK2("VK", "OnLogin");
        login(Activity.RESULT_OK, TOKEN);
        assertEquals(List.of("42", "token"), received());
        assertArrayEquals(new String[]{"VK", "OnLogin", "42"}, UnityPlayer.messages.get(0));
    }

    @Test
    public void failedOrInvalidLoginClosesMyVkAndSendsNothing() {
        VKBridge.initSDK("VK", "OnLogin");
        login(Activity.RESULT_CANCELED, "error=access_denied");
        VKBridge.initSDK("VK", "OnLogin");
        login(Activity.RESULT_OK, "access_token=old&user_id=42&expires_in=1&created=1");
        assertTrue(received().isEmpty());
    }

    @Test
    public void sharePictureLoggedInUploadsPhotoAndPostsIt() throws Exception {
        VK.saveAccessToken(activity, 42, "token", null);
        VKBridge.SharePicture("VK", "OnShare", photo);
        assertEquals(List.of("1"), awaitGame());
        assertSent("upload", "PHOTO-BYTES");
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
        assertTrue(sent.isEmpty());
        login(Activity.RESULT_OK, TOKEN);
        assertEquals(List.of("1"), awaitGame());
        assertSent("wall.post", "attachments=photo42_7", "message=send photo");
    }

    @Test
    public void savePictureRequestsImageWhenLoggedInOrAfterLogin() {
        VK.saveAccessToken(activity, 42, "token", null);
        VKBridge.SavePicture("VK", "OnSave");
        assertImageRequest();
        VK.logout();
        VKBridge.SavePicture("VK", "OnSave");
        assertNotEquals(InitSDK.IMAGE_REQ_CODE, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        login(Activity.RESULT_OK, TOKEN);
        assertImageRequest();
    }

    @Test
    public void logoutEndsSessionOnlyWhenLoggedIn() {
        CookieManager.getInstance().setCookie("https://vk.com", "remixsid=1");
        VKBridge.logout();
        assertNotNull(CookieManager.getInstance().getCookie("https://vk.com"));
        VK.saveAccessToken(activity, 42, "token", null);
        VKBridge.logout();
        assertFalse(VK.isLoggedIn());
        assertNull(CookieManager.getInstance().getCookie("https://vk.com"));
    }

    @Test
    public void setDebugFalseSilencesDebugAndError() {
        VKBridge.setDebug(false);
        ShadowLog.clear();
        VKBridge.logout();
        Logger.Error("failed");
        assertTrue(ShadowLog.getLogsForTag("BraroTra.VKBridge").isEmpty());
        VKBridge.setDebug(true);
        Logger.Error("failed");
        assertTrue(ShadowLog.getLogsForTag("BraroTra.VKBridge").stream()
                .anyMatch(item -> item.type == Log.ERROR && item.msg.equals("failed")));
    }
}
