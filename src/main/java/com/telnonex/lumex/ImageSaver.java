package com.telnonex.lumex;

import android.content.Context;
import android.media.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Runnable that writes an Image's bytes to a file and registers it with the gallery. Only plane 0
 * is written, which holds all the data for a single-plane format such as JPEG.
 */
public class ImageSaver implements Runnable {

    private final Image mImage;
    private final File mFile;
    private final Context mContext;

    public ImageSaver(Context context, Image image, File file) {
        mContext = context;
        mImage = image;
        mFile = file;
    }

    @Override
    public void run() {
        ByteBuffer buffer = mImage.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        FileOutputStream fileOutputStream = null;
        boolean written = false;
        try {
            fileOutputStream = new FileOutputStream(mFile);
            fileOutputStream.write(bytes);
            written = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The Image is closed on every path, including a failed write, so its buffer goes back
            // to the producer. Gallery registration runs only after the bytes are written and the
            // stream closes without error; a file whose bytes were not all written is removed.
            mImage.close();
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                    if (written) {
                        FileManager.addImageToGallery(mContext, mFile);
                    } else {
                        mFile.delete();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
