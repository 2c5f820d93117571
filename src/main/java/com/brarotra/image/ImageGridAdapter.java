/*
 * Fills a grid with one square ImageView per image path, reusing cells Android passes back. Each
 * image is decoded on the calling thread at a power-of-two reduction sized for a 240-pixel cell,
 * then cropped to fill it. The cell's tag carries its path, so the shared click listener can tell
 * which image was tapped.
 */
package com.brarotra.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * One cell per image path of the current page: the image scaled down, tagged with its path, its
 * clicks going to the listener.
 */
public class ImageGridAdapter extends BaseAdapter {
    /**
     * Cell width and height in pixels; also the lower bound decodeScaled keeps for both image
     * sides.
     */
    private static final int CellSize = 240;

    private final Context context;
    private final View.OnClickListener listener;
    private ArrayList<String> paths = new ArrayList<>();

    public ImageGridAdapter(Context context, View.OnClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setDataSource(ArrayList<String> paths) {
        // The list itself is kept, not copied; getCount and getView read it on each call.
        this.paths = paths;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell keeps only its view; size, bitmap, tag and listener are all set again
        // below.
        ImageView cell = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        cell.setLayoutParams(new AbsListView.LayoutParams(CellSize, CellSize));
        cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String path = paths.get(position);
        cell.setImageBitmap(decodeScaled(path));
        // The tag is the only link from a click back to its image path.
        cell.setTag(path);
        cell.setOnClickListener(listener);
        return cell;
    }

    /** Decodes at the largest power-of-two reduction that still covers a cell. */
    private static Bitmap decodeScaled(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the image's width and height into options; no pixels are
        // decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Halves again only while both sides would still stay at least 240. For a 1000x800 image:
        // sample 2 gives 500x400, both at least 240, so it is accepted; sample 4 would give
        // 250x200, and 200 falls short, so the loop stops at 2.
        while (options.outWidth / (sample * 2) >= CellSize && options.outHeight / (sample * 2) >= CellSize)
            sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
