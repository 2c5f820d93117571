/*
 * Shows images found on shared storage in a paged grid and returns the path of the one the user
 * taps. onCreate looks up the layout and view ids by name at runtime, then recursively walks
 * Pictures, DCIM and Downloads, collecting jpg, jpeg and png paths into allImagePath. It then
 * gives the first page to ImageGridAdapter. The left and right buttons move currentPage and swap
 * the adapter's data, and getPage also refreshes the "page/total" label. A tap finishes with
 * RESULT_OK and the path under ImageBridge.ImagePath, while back finishes with RESULT_CANCELED.
 */
package com.brarotra.image;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ImageChooserActivity extends Activity {
    /**
     * Extensions are lower-cased before this check, so "PHOTO.JPG" matches.
     */
    public static final List<String> FILE_EXTN = Arrays.asList("jpg", "jpeg", "png");

    private GridView imageGrid;
    private TextView title;
    private TextView imageCount;

    public static final int PerPageNum = 15;
    private ImageGridAdapter adapter;

    /**
     * currentPage is zero-based; totalPage stays 0 when no image is found.
     */
    private int currentPage = 0;
    private int totalPage = 0;

    private final Locale defLoc = Locale.getDefault();

    private LinkedList<String> allImagePath = new LinkedList<>();

    /**
     * Looks the string id up by name and returns 0 if no such resource exists.
     */
    private int getStringResource(String str) {
        return getResources().getIdentifier(str, "string", getPackageName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String packageName = getPackageName();
        Resources res = getResources();

        setContentView(res.getIdentifier("image_chooser", "layout", packageName));

        imageGrid = findViewById(res.getIdentifier("grid_view", "id", packageName));
        title = findViewById(res.getIdentifier("title", "id", packageName));
        imageCount = findViewById(res.getIdentifier("count", "id", packageName));

        View leftBtn = findViewById(res.getIdentifier("leftBtn", "id", packageName));
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no images, adapter is null, but both guards are false (0 > 0, and 0 < -1),
                // so neither button reaches the adapter.
                if (hasPrePage()) {
                    adapter.setDataSource(getPrePage());
                    adapter.notifyDataSetChanged();
                }
            }
        });
        View rightBtn = findViewById(res.getIdentifier("rightBtn", "id", packageName));
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasNextPage()) {
                    adapter.setDataSource(getNextPage());
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // A missing permission only triggers a warning toast; the scan below still runs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            Toast.makeText(this, this.getStringResource("no_perm_img"), Toast.LENGTH_LONG).show();
        }

        // Paths are gathered in folder order, and the same file reached twice would be listed
        // twice.
        queryAllImages(Environment.DIRECTORY_PICTURES);
        queryAllImages(Environment.DIRECTORY_DCIM);
        queryAllImages(Environment.DIRECTORY_DOWNLOADS);

        // The title shows the total image count.
        title.setText(Integer.toString(allImagePath.size()));

        if (allImagePath.size() > 0) {
            currentPage = 0;
            // This is ceiling division: 31 images give 30/15+1 = 3 pages, and 30 images give
            // 29/15+1 = 2.
            totalPage = (allImagePath.size() - 1) / PerPageNum + 1;

            View.OnClickListener imageListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The path is read from the tapped view's tag and returned as the result
                    // extra.
                    String path = (String) v.getTag();
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(ImageBridge.ImagePath, path);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            };

            adapter = new ImageGridAdapter(ImageChooserActivity.this, imageListener);
            adapter.setDataSource(getPage());
            imageGrid.setAdapter(adapter);
        } else
            imageCount.setText("0/0");
    }

    private ArrayList<String> getPrePage() {
        currentPage--;
        return getPage();
    }

    private ArrayList<String> getNextPage() {
        currentPage++;
        return getPage();
    }

    private ArrayList<String> getPage() {
        int size = allImagePath.size();
        // For the third page of 31 images, start is 30 and end is min(45, 31) = 31, so one path is
        // returned and the label reads "3/3".
        int endPosition = Math.min((currentPage + 1) * PerPageNum, size);

        ArrayList<String> paths = new ArrayList<String>();
        for (int pos = currentPage * PerPageNum; pos < endPosition; pos++)
            paths.add(allImagePath.get(pos));

        imageCount.setText(String.format("%d/%d", currentPage + 1, totalPage));
        return paths;
    }

    private boolean hasNextPage() {
        return currentPage < totalPage - 1;
    }

    private boolean hasPrePage() {
        return currentPage > 0;
    }

    private boolean IsSupportedFile(String filePath) {
        // With no dot, lastIndexOf gives -1, so the whole name counts as the extension.
        // "a.tar.png" yields "png".
        String ext = filePath.substring((filePath.lastIndexOf(".") + 1), filePath.length());
        return FILE_EXTN.contains(ext.toLowerCase(defLoc));
    }

    private void queryAllImages(String folderType) {
        // Folders that are missing or are not directories are skipped.
        File folder = Environment.getExternalStoragePublicDirectory(folderType);
        if (folder.isDirectory())
            queryFolder(folder);
    }


    private void queryFolder(File folder) {
        // listFiles returns null for unreadable folders, which are skipped. Recursion goes as deep
        // as the folder nesting.
        File[] files = folder.listFiles();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                String path = file.getAbsolutePath();
                if (file.isDirectory()) {
                    queryFolder(file);
                } else {
                    if (IsSupportedFile(path))
                        allImagePath.add(path);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The cancel result is set before super finishes the activity, so the caller receives
        // RESULT_CANCELED with no data.
        setResult(Activity.RESULT_CANCELED, null);
        super.onBackPressed();
    }
}
