/*
 * Pager adapter that shows one media file per page, taken from an array of paths. instantiateItem
 * inflates a new page for each position and loads the file with Glide. An "mp4" path goes into a
 * plain ImageView with a visible play button; any other path goes into a zoomable PhotoView with
 * the button hidden. The page view is also the key object, so isViewFromObject compares by
 * identity and destroyItem removes that same view. Because getItemPosition returns POSITION_NONE,
 * calling notifyDataSetChanged after setPaths makes the pager drop and rebuild every page.
 */
package com.telnonex.lumex;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

public class LCPageAdapter extends PagerAdapter{
    private Context mContext;
    private String[] mPaths;

    public LCPageAdapter(Context context, String[] paths)
    {
        mContext = context;
        mPaths = paths;
    }

    /**
     * Only swaps the array; the caller must then call notifyDataSetChanged for the pager to show
     * the new paths.
     */
    public void setPaths(String[] paths)
    {
        mPaths = paths;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String path = mPaths[position];
        // Inflated without attaching, because a PagerAdapter must add the page to the container
        // itself, which happens just before returning.
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.lc_view_pager_activity_item, container, false);
        // Tagging the page with its position lets it be found later with
        // findViewWithTag(position).
        rootView.setTag(position);

        Button playButton = (Button) rootView.findViewById(R.id.play_button);

        // Only an extension equal to "mp4" counts as video; every other file, including other
        // video formats, takes the image branch.
        if (FileManager.getFileExtension(path).equals("mp4")) {
            ImageView currentImageView = (ImageView) rootView.findViewById(R.id.current_image);
            Glide.with(mContext).load(path).into(currentImageView);
            playButton.setVisibility(View.VISIBLE);
        }
        else {
            PhotoView currentPhotoView = (PhotoView) rootView.findViewById(R.id.current_image_photoview);
            Glide.with(mContext).load(path).into(currentPhotoView);
            playButton.setVisibility(View.INVISIBLE);
        }

        container.addView(rootView);
        return rootView;
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every page as stale, so each data-set change destroys and re-creates all of them
        // rather than reusing any.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // The cast requires the layout's root view to be a FrameLayout.
        container.removeView((FrameLayout) object);
    }

    @Override
    public int getCount() {
        // mPaths must not be null, because the pager calls this before any page exists.
        return mPaths.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
