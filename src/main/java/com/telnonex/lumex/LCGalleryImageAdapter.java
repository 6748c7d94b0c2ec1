/*
 * Feeds the gallery grid from an array of file paths, building one cell per path. Each cell shows
 * a Glide-loaded thumbnail and a video badge for paths ending in mp4. getItem and getItemId return
 * fixed placeholders. Callers that swap the array with setPaths must also call
 * notifyDataSetChanged.
 */
package com.telnonex.lumex;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class LCGalleryImageAdapter extends BaseAdapter {

    private static final String TAG = "LCGalleryImageAdapter";

    private String[] mPaths;
    private Context mContext;

    public LCGalleryImageAdapter(Context c, String[] paths) {
        super();
        mContext = c;
        mPaths = paths;
    }

    /**
     * Only replaces the reference; the grid redraws when the caller notifies the adapter.
     */
    public void setPaths(String[] paths) {
        mPaths = paths;
    }

    @Override
    public int getCount() {
        return mPaths.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Log.i(TAG, "In Adapter.  Getting item at position: " + position);

        String path = mPaths[position];

        // Load the thumbnail, reusing the recycled view when available
        View gridItemView = convertView;
        // A recycled cell is reused as is, and both image views are reset below for the new path.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            gridItemView = inflater.inflate(R.layout.lc_gallery_grid_view_item, parent, false);
        }

        ImageView thumbnailImage = (ImageView) gridItemView.findViewById(R.id.thumbnail_image);
        // thumbnail(0.1f) first shows a copy at one tenth of the size while the full image loads.
        Glide.with(mContext).load(path).thumbnail(0.1f).into(thumbnailImage);

        // Set whether we should display the video icon
        ImageView typeImage = (ImageView) gridItemView.findViewById(R.id.thumbnail_type);
        // The extension comparison is case-sensitive, so only a lowercase "mp4" shows the badge.
        if (FileManager.getFileExtension(path).equals("mp4")) {
            typeImage.setVisibility(View.VISIBLE);
        }
        else {
            typeImage.setVisibility(View.INVISIBLE);
        }

        return gridItemView;
    }
}
