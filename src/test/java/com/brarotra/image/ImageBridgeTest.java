/*
 * Tests ImageBridge's image picking at different SDK levels, its media-scan broadcast and the
 * paging of ImageChooserActivity. At the test's default level, the bridge opens
 * ImagePickerActivity, whose chooser result makes it send Unity either a copy of the tapped image
 * under the given root or an empty string on back. At level 30 it asks for READ_EXTERNAL_STORAGE
 * and opens the system album, and Unity gets the media file's own path. At 29 the same pick yields
 * a copy. Test images are one-pixel PNGs whose colour shows which file was copied.
 */
package com.brarotra.image;

import static android.os.Environment.*;
import static android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.view.View;
import android.widget.*;

import com.brarotra.GameTestBase;
import com.brarotra.superking.ImagePickerActivity;

import java.io.*;
import java.util.*;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class ImageBridgeTest extends GameTestBase {
    private static String image(String folder, String name, int color) throws IOException {
        File file = new File(getExternalStoragePublicDirectory(folder), name);
        try (OutputStream out = new FileOutputStream(file)) {
            // One pixel of the given colour, so a copy can be identified by decoding pixel (0,0).
            Bitmap.createBitmap(new int[]{color}, 1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static void assertCopy(String path, String root, int color) {
        // A copy must lie under root and end in .png, even when the source was a .jpg.
        assertTrue(path, path.startsWith(root + "/") && path.endsWith(".png"));
        assertEquals(color, BitmapFactory.decodeFile(path).getPixel(0, 0));
    }

    private static <T extends View> T view(Activity activity, String name) {
        // Views are looked up by resource name, since their ids live in the app's resources.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    @Test
    public void pickerFrom33SendsCopyOfTappedImageOrEmptyOnBack() throws Exception {
        image(DIRECTORY_PICTURES, "a.png", Color.RED);
        String root = activity.getFilesDir().getPath();
        for (boolean tap : new boolean[]{true, false}) {
            ImageBridge.getLocalImagePath("Game", "OnImage", root);
            Intent pick = shadow.getNextStartedActivity();
            assertEquals(ImagePickerActivity.class.getName(), pick.getComponent().getClassName());
            Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
            // The chooser runs on its own; its result code and intent are handed to the picker
            // below.
            Activity chooser = Robolectric.buildActivity(ImageChooserActivity.class).setup().get();
            GridView grid = view(chooser, "grid_view");
            // Tap the first cell in one round; leave with back in the other.
            if (tap)
                grid.getAdapter().getView(0, null, grid).performClick();
            else
                chooser.onBackPressed();
            // Both the tap and the back case must make answer return 30000.
            assertEquals(30000, answer(picker, new Intent(picker, ImageChooserActivity.class), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent()));
        }
        List<String> texts = received();
        // The tapped round sends a path and the back round sends an empty string.
        assertEquals(List.of(texts.get(0), ""), texts);
        assertCopy(texts.get(0), root, Color.RED);
    }

    private static void sdk(int level) {
        // SDK_INT is static final, so it is set by reflection to reach both older code paths, and
        // the finally block restores it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
    }

    @Test
    public void albumBelow33AsksPermissionThenSendsMediaPathOrCopyOnQ() throws Exception {
        File image = new File(image(DIRECTORY_DCIM, "b.jpg", Color.BLUE));
        mediaStore(image);
        Intent album = new Intent(Intent.ACTION_PICK, EXTERNAL_CONTENT_URI);
        Intent picked = new Intent().setData(Uri.withAppendedPath(EXTERNAL_CONTENT_URI, "7"));
        String root = activity.getFilesDir().getPath();
        int level = Build.VERSION.SDK_INT;
        try {
            sdk(30);
            ImageBridge.getLocalImagePath("Game", "OnImage", root);
            String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
            assertArrayEquals(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, asked);
            // The permission request and the album start both happen within the call, the album
            // with request code 1111, and only one activity is started.
            assertEquals(1111, shadow.getNextStartedActivityForResult().requestCode);
            assertNull(shadow.getNextStartedActivityForResult());
            app.grantPermissions(asked);
            // A grant result of 0 is PERMISSION_GRANTED.
            activity.onRequestPermissionsResult(1111, asked, new int[]{0});
            assertEquals(30000, answer(activity, album, Activity.RESULT_OK, picked));
            // At 29 the same picked URI yields a copy under root instead of the media path.
            sdk(29);
            ImageBridge.getLocalImagePath("Game", "OnImage", root);
            assertEquals(30000, answer(activity, album, Activity.RESULT_OK, picked));
        } finally {
            sdk(level);
        }
        List<String> texts = received();
        // The first answer is the media file's own path; the second is a copy.
        assertEquals(List.of(image.getPath(), texts.get(1)), texts);
        assertCopy(texts.get(1), root, Color.BLUE);
    }

    @Test
    public void scanFileBroadcastsTheFileUri() {
        ImageBridge.scanFile("/sdcard/a.png");
        Intent scan = app.getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.parse("file:///sdcard/a.png"), scan.getData());
    }

    private static void assertPage(Activity chooser, String titleCountCells) {
        TextView title = view(chooser, "title"), count = view(chooser, "count");
        Adapter cells = ((GridView) view(chooser, "grid_view")).getAdapter();
        // Formats a page as title, count and number of cells; a null adapter counts as 0 cells.
        assertEquals(titleCountCells, title.getText() + " " + count.getText() + " " + (cells == null ? 0 : cells.getCount()));
    }

    @Test
    public void chooserFindsImagesAndPagesThem() throws Exception {
        Activity chooser = Robolectric.buildActivity(ImageChooserActivity.class).setup().get();
        // Paging with no images must not fail, and it leaves the page at 0/0.
        view(chooser, "rightBtn").performClick();
        view(chooser, "leftBtn").performClick();
        assertPage(chooser, "0 0/0 0");
        // Together with c.JPEG and d.Jpg these make 16 finds: extensions match whatever their
        // case, nested folders are searched, and e.gif and the file named "png" are skipped.
        for (int i = 0; i < 14; i++)
            image(DIRECTORY_PICTURES, i + ".png", 0);
        image(DIRECTORY_DCIM + "/Camera/2024", "c.JPEG", 0);
        image(DIRECTORY_DOWNLOADS, "d.Jpg", 0);
        image(DIRECTORY_DCIM, "e.gif", 0);
        image(DIRECTORY_DOWNLOADS, "png", 0);
        chooser = Robolectric.buildActivity(ImageChooserActivity.class).setup().get();
        // At 15 cells per page, 16 images give page 1 of 2 with 15 cells.
        assertPage(chooser, "16 1/2 15");
        view(chooser, "rightBtn").performClick();
        // The second right click on the last page stays on page 2, which holds the remaining
        // image.
        view(chooser, "rightBtn").performClick();
        assertPage(chooser, "16 2/2 1");
        view(chooser, "leftBtn").performClick();
        assertPage(chooser, "16 1/2 15");
    }
}
