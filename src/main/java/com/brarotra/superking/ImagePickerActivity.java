package com.brarotra.superking;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brarotra.image.ImageBridge;
import com.brarotra.image.ImageChooserActivity;

import java.io.File;

/**
 * The image pick of Android 13 and later: it opens ImageChooserActivity and hands the picked file
 * to ImageBridge, or a cancel, then finishes.
 */
public class ImagePickerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            startActivityForResult(new Intent(this, ImageChooserActivity.class), ImageBridge.ImageChoose_request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String path = data == null ? null : data.getStringExtra(ImageBridge.ImagePath);
        if (resultCode == Activity.RESULT_OK && path != null)
            ImageBridge.handleUri(Uri.fromFile(new File(path)));
        else
            ImageBridge.handleActivityResult(resultCode, data);
        finish();
    }
}
