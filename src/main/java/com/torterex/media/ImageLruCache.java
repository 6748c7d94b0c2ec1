/*
 * Keeps a bounded set of image descriptors keyed by presentation time in microseconds, and deletes
 * the image file on disk when an entry is evicted or replaced by one pointing at a different path.
 * put(descriptor) keys each entry on the descriptor's own timeUs, and file deletion happens in the
 * LruCache entryRemoved callback.
 */
package com.torterex.media;

import android.net.Uri;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.torterex.common.GPFileUtil;
import com.torterex.common.Log;

import java.io.File;

public class ImageLruCache extends LruCache<Long, ImageLruCache.ImageDescriptor> {

    private static final String TAG = ImageLruCache.class.getSimpleName();

    /**
     * Capacity is counted in entries because sizeOf is not overridden, so the cache holds at most
     * 16 descriptors by default.
     */
    public static final int DEFAULT_MAX_SIZE = 16;

    public ImageLruCache() {
        this(DEFAULT_MAX_SIZE);
    }

    public ImageLruCache(int maxSize) {
        super(maxSize);
    }

    public void put(ImageDescriptor descriptor) {
        put(descriptor.timeUs, descriptor);
    }

    @Override
    protected void entryRemoved(boolean evicted, Long timeUs, ImageDescriptor oldValue, ImageDescriptor newValue) {
        // A descriptor without a URI has no file to delete.
        if (oldValue == null || oldValue.uri == null) {
            // do nothing.
            return;
        }

        // For example, replacing key 1000 from /a.jpg with /b.jpg deletes /a.jpg, while replacing
        // it with the same path keeps the file; an explicit remove() (not evicted, no new value)
        // also keeps it.
        if (evicted
                // also delete the old file when the entry is replaced by one
                // pointing to a different file path.
                || (newValue != null && (newValue.uri != null &&
                !TextUtils.equals(oldValue.uri.getPath(), newValue.uri.getPath())))) {
            Log.d(TAG, "evicting," + oldValue.uri.getPath());
            GPFileUtil.deleteFile(new File(oldValue.uri.getPath()));
        }
    }

    /**
     * Value object for cache.
     */
    public static class ImageDescriptor {

        public final long timeUs;
        public final Uri uri;
        public final int width;
        public final int height;
        public final ImageOutputFormat outputFormat;

        public ImageDescriptor(long timeUs, Uri uri, int width, int height) {
            this.timeUs = timeUs;
            this.uri = uri;
            this.width = width;
            this.height = height;
            this.outputFormat = ImageOutputFormat.JPEG;
        }

        @Override
        public String toString() {
            return (uri!=null ? uri.getPath() : "null") + "," + width + "," + height;
        }
    }
}
