/*
 * Builds and runs a VK wall post as one blocking command. When photos are given, it fetches one
 * upload server and then, one photo at a time, uploads each photo there and saves it. Each saved
 * photo becomes an attachment for the final wall.post call. Every answer is read by a small JSON
 * reader, and any missing field is reported as an illegal response.
 */
package com.brarotra.vk;

import android.net.Uri;
import android.text.TextUtils;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKApiResponseParser;
import com.vk.api.sdk.VKHttpPostCall;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException;
import com.vk.api.sdk.internal.ApiCommand;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Posts a message to a VK wall with the given photos: each photo is uploaded to the wall's upload
 * server and saved, then wall.post attaches them. The result is the new post's id.
 */
public class VKWallPostCommand extends ApiCommand<Integer> {
    /**
     * Applies only to each photo upload; the API method calls are run with the manager's own
     * settings.
     */
    private static final int RETRY_COUNT = 3;

    private final String message;
    private final List<Uri> photos;
    private final int ownerId;
    private final boolean friendsOnly;
    private final boolean fromGroup;

    public VKWallPostCommand(String message, List<Uri> photos, int ownerId, boolean friendsOnly, boolean fromGroup) {
        this.message = message;
        this.photos = photos;
        this.ownerId = ownerId;
        this.friendsOnly = friendsOnly;
        this.fromGroup = fromGroup;
    }

    @Override
    protected Integer onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        // The two flags are sent as 1 or 0 on every post.
        VKMethodCall.Builder call = new VKMethodCall.Builder()
                .method("wall.post")
                .args("friends_only", friendsOnly ? 1 : 0)
                .args("from_group", fromGroup ? 1 : 0)
                .version(manager.getConfig().getVersion());
        // A null message and an ownerId of 0 are left out of the call rather than sent.
        if (message != null)
            call.args("message", message);
        if (ownerId != 0)
            call.args("owner_id", ownerId);
        // Without photos no upload server is fetched, and the post has no attachments.
        if (!photos.isEmpty()) {
            // One upload address serves all the photos of this post.
            String uploadUrl = manager.execute(new VKMethodCall.Builder()
                    .method("photos.getWallUploadServer")
                    .version(manager.getConfig().getVersion())
                    .build(), parser(json -> json.getJSONObject("response").getString("upload_url")));
            List<String> attachments = new ArrayList<>();
            // Photos go up in order, one at a time; any failure throws out of onExecute, and
            // wall.post is never called.
            for (Uri photo : photos)
                attachments.add(uploadPhoto(photo, uploadUrl, manager));
            // Two saved photos give an argument such as photo12_34,photo12_35.
            call.args("attachments", TextUtils.join(",", attachments));
        }
        return manager.execute(call.build(), parser(json -> json.getJSONObject("response").getInt("post_id")));
    }

    /** Uploads one photo and saves it on the wall; the result is its attachment, photo{owner}_{id}. */
    private String uploadPhoto(Uri photo, String uploadUrl, VKApiManager manager)
            throws InterruptedException, IOException, VKApiException {
        // A plain path is read as a file.
        Uri file = photo.getScheme() == null ? Uri.fromFile(new File(photo.getPath())) : photo;
        VKHttpPostCall upload = new VKHttpPostCall.Builder()
                .url(uploadUrl)
                .args("photo", file, "image.jpg")
                .timeout(60000)
                .retryCount(RETRY_COUNT)
                .build();
        // The upload answer is kept whole; optString turns a missing server, photo or hash into an
        // empty string instead of failing here.
        JSONObject uploaded = manager.execute(upload, null, parser(json -> json));
        VKMethodCall save = new VKMethodCall.Builder()
                .method("photos.saveWallPhoto")
                .args("server", uploaded.optString("server"))
                .args("photo", uploaded.optString("photo"))
                .args("hash", uploaded.optString("hash"))
                .version(manager.getConfig().getVersion())
                .build();
        return manager.execute(save, parser(json -> {
            // Only the first saved photo of the response array is used for the attachment.
            JSONObject saved = json.getJSONArray("response").getJSONObject(0);
            return "photo" + saved.getInt("owner_id") + "_" + saved.getInt("id");
        }));
    }

    private interface JsonReader<T> {
        T read(JSONObject json) throws JSONException;
    }

    /** Reads a JSON answer; an answer that does not have the expected form is an illegal response. */
    private static <T> VKApiResponseParser<T> parser(final JsonReader<T> reader) {
        return response -> {
            try {
                return reader.read(new JSONObject(response));
            } catch (JSONException e) {
                // Wrapping keeps a malformed answer inside the VKApiException that onExecute
                // declares.
                throw new VKApiIllegalResponseException(e);
            }
        };
    }
}
