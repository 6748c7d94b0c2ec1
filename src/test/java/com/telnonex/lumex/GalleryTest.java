/*
 * Drives the media gallery end to end under Robolectric. Each test writes small files into the
 * directory that FileManager.getTelnoNexMediaDirectory returns, then checks what the grid, the
 * pager and FileManager's listing make of them. The first test follows intents from the main
 * screen's gallery button to the grid, and from a tapped cell to the pager, building each next
 * activity by hand from the intent the previous one started. Files are written out of time order,
 * so the expected positions show that the listing sorts them rather than keeping the order they
 * were created in.
 */
package com.telnonex.lumex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Test
    public void galleryShowsPhotosAndVideoAndPlaysTheVideoFromThePager() throws IOException {
        // The video is written first but carries the latest time in its name, so it is expected
        // last, at position 2, after the two photos.
        String video = media("TelnoNex_20260101_120200_000.mp4");
        media("TelnoNex_20260101_120000_000.jpg");
        media("TelnoNex_20260101_120100_000.jpg");

        // Main screen -> gallery
        TelnoNexMainActivity main = Robolectric.buildActivity(TelnoNexMainActivity.class).setup().get();
        main.findViewById(R.id.gallery_button).performClick();
        // Robolectric does not launch a started activity, so the intent is taken from the shadow
        // and used to build the next activity with whatever extras it carries.
        Intent toGallery = shadowOf(main).getNextStartedActivity();
        assertEquals(LCGalleryGridView.class.getName(), toGallery.getComponent().getClassName());
        LCGalleryGridView gallery = Robolectric.buildActivity(LCGalleryGridView.class, toGallery).setup().get();
        // Runs posted main-looper work so the grid has laid out its children before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();

        GridView grid = (GridView) gallery.findViewById(R.id.lc_gallery);
        // Three children, one per file written above; none of these files is excluded by the
        // listing's rules tested below.
        assertEquals(3, grid.getChildCount());
        for (int i = 0; i < 3; i++) {
            // Only the video cell shows its type marker; photo cells must be exactly INVISIBLE,
            // not merely hidden some other way.
            int marker = grid.getChildAt(i).findViewById(R.id.thumbnail_type).getVisibility();
            assertEquals(i == 2 ? View.VISIBLE : View.INVISIBLE, marker);
        }

        // Tap the video: the pager opens at it
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        // Tapping position 2 must open the pager at that same index, which getCurrentItem checks
        // below.
        Intent toPager = shadowOf(gallery).getNextStartedActivity();
        LCViewPagerActivity pager = Robolectric.buildActivity(LCViewPagerActivity.class, toPager).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager viewPager = (ViewPager) pager.findViewById(R.id.lc_view_pager);
        assertEquals(2, viewPager.getCurrentItem());

        // Pages are found by a tag equal to their position, so tag 2 is the video's page.
        View page = viewPager.findViewWithTag(2);
        View play = page.findViewById(R.id.play_button);
        assertEquals(View.VISIBLE, play.getVisibility());
        // Play must reveal the activity's VideoView, give it the absolute path returned by media()
        // and start it; ShadowVideoView records both the path and the state.
        play.performClick();
        VideoView videoView = (VideoView) pager.findViewById(R.id.lc_video_view);
        assertEquals(View.VISIBLE, videoView.getVisibility());
        assertEquals(video, shadowOf(videoView).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
    }

    @Test
    public void mediaListingIsOldestFirstAndHoldsOnlyPhotosAndVideos() throws IOException {
        String later = media("TelnoNex_20260102_090000_000.mp4");
        String earlier = media("TelnoNex_20260101_090000_000.jpg");
        // A hidden marker file and a subdirectory are added so the listing is seen to skip names
        // that are not photos or videos, and directories.
        media(".nomedia");
        assertTrue(new File(FileManager.getTelnoNexMediaDirectory(), "sub").mkdir());

        // The expected order is the reverse of creation order, showing the sort is by the time in
        // the name.
        assertArrayEquals(new String[] {earlier, later}, FileManager.getTelnoNexMediaPaths());
        assertEquals("mp4", FileManager.getFileExtension(later));
        // The only dot lies in the directory part "a.b", not in the file name "c", so the
        // extension must come out empty.
        assertEquals("", FileManager.getFileExtension(new File(FileManager.getTelnoNexMediaDirectory(), "a.b/c").getPath()));
    }

    @Test
    public void galleryRefreshesOnReturnWhenTheFolderCountChanged() throws IOException {
        media("TelnoNex_20260101_090000_000.jpg");
        // One controller is kept so the same activity instance goes through stop and restart.
        ActivityController<LCGalleryGridView> controller = Robolectric.buildActivity(LCGalleryGridView.class).setup();
        GridView grid = (GridView) controller.get().findViewById(R.id.lc_gallery);
        assertEquals(1, grid.getAdapter().getCount());

        controller.pause().stop();
        media("TelnoNex_20260101_100000_000.mp4");
        // Between stop and restart the folder grew from one file to two; the grid must show the
        // new count after returning.
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getAdapter().getCount());
        // The new video sorts after the photo, so it is child 1 and its marker is visible.
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.thumbnail_type).getVisibility());
    }

    /**
     * Writes three bytes so the file is not empty, and returns the absolute path, the form in
     * which listing results and the video path are compared.
     */
    private static String media(String name) throws IOException {
        File file = new File(FileManager.getTelnoNexMediaDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file.getAbsolutePath();
    }
}
