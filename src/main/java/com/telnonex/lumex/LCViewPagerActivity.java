/*
 * Shows the media paths from the MEDIA_PATHS extra in a pager, opened at SELECTED_ITEM. Pages come
 * from LCPageAdapter, and each page's play button is wired here to play its file in the single
 * VideoView laid over the pager. The VideoView hides itself when playback completes, and Back
 * closes a visible video before it leaves the screen.
 */
package com.telnonex.lumex;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Shows the gallery's media one page at a time, opened at the item chosen in LCGalleryGridView.
 * A video page's play button plays the file in a VideoView over the pager.
 */
public class LCViewPagerActivity extends LCBaseAppCompatActivity {

    private static final String TAG = "LCViewPagerActivity";

    private String[] mPaths;
    private VideoView mVideoView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lc_view_pager_activity);

        // Both values come from the opening intent; if SELECTED_ITEM is missing, the pager opens
        // at the first item.
        mPaths = getIntent().getStringArrayExtra("MEDIA_PATHS");
        int selectedItem = getIntent().getIntExtra("SELECTED_ITEM", 0);

        mVideoView = (VideoView) findViewById(R.id.lc_video_view);
        // One controller and one completion listener serve every video, because only this one
        // VideoView ever plays.
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mVideoView.setVisibility(View.GONE);
            }
        });

        ViewPager viewPager = (ViewPager) findViewById(R.id.lc_view_pager);
        viewPager.setAdapter(new LCPageAdapter(this, mPaths) {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Keeps the adapter's page as it is and only adds the play button's click
                // handling.
                View page = (View) super.instantiateItem(container, position);
                // The file index is read from the tag on the button's parent, not from position,
                // so the play button must stay a direct child of the tagged page root.
                page.findViewById(R.id.play_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The page's root is tagged with its position
                        playVideo(mPaths[(Integer) ((View) v.getParent()).getTag()]);
                    }
                });
                return page;
            }
        });
        // Passing false skips the scroll animation, so the pager opens straight at the chosen
        // item.
        viewPager.setCurrentItem(selectedItem, false);
    }

    private void playVideo(String path) {
        Log.i(TAG, "Playing " + path);
        // The path is set before the view is shown and started, so each tap plays the newly chosen
        // file.
        mVideoView.setVideoPath(path);
        mVideoView.setVisibility(View.VISIBLE);
        mVideoView.start();
    }

    @Override public void onBackPressed() {
        // Back closes a playing video first, then the pager
        if (mVideoView.getVisibility() == View.VISIBLE) {
            // Stopping playback and hiding the view means the next Back falls through to super and
            // closes the screen.
            mVideoView.stopPlayback();
            mVideoView.setVisibility(View.GONE);
        }
        else {
            super.onBackPressed();
        }
    }
}
