/*
 * Maps each image output format to the file extension and the Bitmap compression format used to
 * write it; JPEG, with extension "jpg", is the only constant.
 */
package com.torterex.media;

import android.graphics.Bitmap;

/**
 * File format of extracted images.
 */
public enum ImageOutputFormat {
    JPEG("jpg", Bitmap.CompressFormat.JPEG);

    private final String mExtension;
    private final Bitmap.CompressFormat mBitmapFormat;

    ImageOutputFormat(String extension, Bitmap.CompressFormat bitmapFormat) {
        mExtension = extension;
        mBitmapFormat = bitmapFormat;
    }

    public String getExtension() {
        return mExtension;
    }

    public Bitmap.CompressFormat getBitmapFormat() {
        return mBitmapFormat;
    }
}
