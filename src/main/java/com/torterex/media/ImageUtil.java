package com.torterex.media;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.WorkerThread;

import com.torterex.common.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

    private static final String TAG = ImageUtil.class.getSimpleName();

    /**
     * Writes a {@link Bitmap} to a file, synchronously.
     *
     * @param bitmap Bitmap to output
     * @param format Output format
     * @param quality Output quality, from 0 to 100
     * @param outFile File to write the bitmap
     * @return URI to the output file
     * @throws IOException
     */
    @WorkerThread
    public static Uri writeToDisk(Bitmap bitmap, ImageOutputFormat format, int quality, File outFile)
            throws IOException {
        FileOutputStream fos = null;
        try {
            // Access to output file for writing
            Bitmap.CompressFormat bitmapOutputFormat = format.getBitmapFormat();
            // Checked before opening the stream, so an unsupported format creates no file.
            if (bitmapOutputFormat == null) {
                throw new IOException("raw bitmap output not currently supported");
            }
            // append false truncates any existing file.
            fos = new FileOutputStream(outFile, false /*append*/);

            // Write the image buffer to output
            bitmap.compress(bitmapOutputFormat, quality, fos);

            return Uri.fromFile(outFile);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // A close failure is only logged. The Uri is still returned.
                    Log.w(TAG, e.getMessage());
                }
            }
        }
    }
}
