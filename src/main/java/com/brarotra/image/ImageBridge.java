/*
 * Lets Unity choose a local image and get back a file path for it. getLocalImagePath stores the
 * Unity target and RootPath, which every later reply depends on. On Android 13 and later it starts
 * ImagePickerActivity. On older versions it either opens the gallery through openAlbum or asks for
 * read-storage permission with CommonDefine.PERMISSION_REQUEST. handleActivityResult takes no
 * request code, so its caller has to route ImageChoose_request results to it. handleUri serves a
 * caller that already holds a content uri. Each of these writes a PNG under RootPath when no
 * direct path is used, then sends the path, or "", to Unity.
 */
package com.brarotra.image;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brarotra.CommonDefine;
import com.brarotra.superking.ImagePickerActivity;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageBridge {

    private static String U3DNotifyClass;
    private static String U3DNotifyMethod;
    private static String RootPath;

    /**
     * Intent extra key under which ImageChooserActivity returns the tapped image's path.
     */
    public static String ImagePath = "path";

    /**
     * Request code that openAlbum passes with the gallery pick intent.
     */
    public static final int ImageChoose_request = 30000;

    /**
     * This must be called before handleActivityResult or handleUri, because both read the target
     * and RootPath stored here. The Android 13 branch starts its activity directly, while the
     * older branch posts its work to the UI thread.
     */
    public static void getLocalImagePath(final String unityObject, final String unityMethod, final String rootPath) {
        U3DNotifyClass = unityObject;
        U3DNotifyMethod = unityMethod;
        RootPath = rootPath;

        // Android 13 and later, use the image picker activity

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent i = new Intent(UnityPlayer.currentActivity, ImagePickerActivity.class);
            safedk_Activity_startActivity(UnityPlayer.currentActivity, i);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // With read permission already granted the gallery opens at once; otherwise
                    // only the permission request is made, and nothing here opens the gallery
                    // after the user grants it.
                    if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        openAlbum();
                    } else {
                        ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CommonDefine.PERMISSION_REQUEST);
                    }
                }
            });
        }
    }

    public static void scanFile(final String filePath) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File file = new File(filePath);//filePath is the file path which will be sent for scanning(image or other file which has been saved locally);
                Uri uri = Uri.fromFile(file);
                intent.setData(uri);
                UnityPlayer.currentActivity.sendBroadcast(intent);
            }
        });
    }

    /**
     * Starts the system gallery pick for external images; the result comes back with
     * ImageChoose_request.
     */
    public static void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        safedk_Activity_startActivityForResult(UnityPlayer.currentActivity, intent, ImageChoose_request);
    }

    /**
     * Opens the uri read-only through the content resolver and decodes it. It returns null when no
     * descriptor is returned or when any exception is thrown.
     */
    private static Bitmap getBitmapFromUri(Uri uri) {
        try {
            ParcelFileDescriptor parcelFileDescriptor =
                    UnityPlayer.currentActivity.getContentResolver().openFileDescriptor(uri, "r");
            if (parcelFileDescriptor != null) {
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                parcelFileDescriptor.close();
                return image;
            }
        } catch (Exception e) {
            System.out.println("[getBitmapFromUri] error");
        }
        return null;
    }

    /**
     * A cancelled result or null data sends "". On Android 10 the image is copied to a new PNG
     * under RootPath, and a copy that cannot be written sends "". On other versions the path is
     * read from the MediaStore DATA column, and it stays "" if the uri or cursor is null.
     */
    public static void handleActivityResult(int resultCode, Intent data) {
        String imagePath = "";
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();

            // The copy is made only when the SDK is exactly Android 10. For example, with RootPath
            // "/x" and a clock of 1234 ms, the file is "/x/wao_1234.png".
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                imagePath = RootPath + "/wao_" + System.currentTimeMillis() + ".png";

                System.out.println("image path 2: " + imagePath);

                Bitmap bitmap = getBitmapFromUri(uri);

                // 把原图另存在本地
                try (OutputStream imageOutput = new BufferedOutputStream(new FileOutputStream(imagePath))) {
                    // If decoding returned null, the file is still created empty and its path is
                    // still sent.
                    if (bitmap != null)
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageOutput);
                    imageOutput.flush();
                } catch (IOException e) {
                    System.out.println("image error: " + e);
                    imagePath = "";
                }
            } else {
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                if (uri != null) {
                    Cursor cursor = UnityPlayer.currentActivity.getContentResolver()
                            .query(uri, filePathColumn, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        // The path comes from the DATA column of the first row.
                        imagePath = cursor.getString(columnIndex);
                        cursor.close();
                        System.out.println("image path: " + imagePath);
                    }
                }
            }

            UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, imagePath);
        } else
            UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, "");

    }

    /**
     * Writes a new PNG under RootPath and sends its path, even when decoding failed and the file is
     * empty. A file that cannot be written sends "".
     */
    public static void handleUri(Uri uri) {
        // The name depends only on the current millisecond, so two calls within the same
        // millisecond write to the same file.
        String imagePath = RootPath + "/wao_" + System.currentTimeMillis() + ".png";
        System.out.println("image path 2: " + imagePath);
        Bitmap bitmap = getBitmapFromUri(uri);

        // 把原图另存在本地
        try (OutputStream imageOutput = new BufferedOutputStream(new FileOutputStream(imagePath))) {
            if (bitmap != null)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageOutput);
            imageOutput.flush();
        } catch (IOException e) {
            System.out.println("image error: " + e);
            imagePath = "";
        }
        UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, imagePath);
    }

    /**
     * Shuts the app down outright: it finishes the Unity activity and then kills its own process.
     */
    public static void ExitGame() {
        UnityPlayer.currentActivity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Logs the call, does nothing for a null intent, and otherwise starts the activity for a
     * result.
     */
    public static void safedk_Activity_startActivityForResult(Activity activity, Intent intent,
            int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as above, but starts the activity without a request code.
     */
    public static void safedk_Activity_startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
