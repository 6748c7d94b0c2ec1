package com.telnonex.lumex;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * Static helpers for the app's media folder (DCIM/TelnoNex on external storage) and the storage
 * state checks made before writing or reading there.
 */
public class FileManager {

    private static final String TAG = FileManager.class.getSimpleName();
    private static final String MEDIA_FOLDER = "TelnoNex";

    /**
     * The media folder, created if it is not there yet.
     */
    public static File getTelnoNexMediaDirectory() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), MEDIA_FOLDER);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "Could not create " + dir);
        }
        return dir;
    }

    /**
     * Absolute paths of the photos (jpg) and videos (mp4) in the media folder, oldest first: the
     * names are their time stamps.
     */
    public static String[] getTelnoNexMediaPaths() {
        File[] files = getTelnoNexMediaDirectory().listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String extension = getFileExtension(file.getName());
                return file.isFile() && (extension.equals("jpg") || extension.equals("mp4"));
            }
        });
        if (files == null) {
            return new String[0];
        }
        Arrays.sort(files);
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
        }
        return paths;
    }

    /**
     * The extension of a path without the dot ("mp4"), or "" when it has none.
     */
    public static String getFileExtension(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf(File.separatorChar)) {
            return "";
        }
        return path.substring(dot + 1);
    }

    /**
     * Has the media scanner add a saved JPEG to the media store so other gallery apps see it.
     */
    public static void addImageToGallery(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[] {file.getAbsolutePath()}, new String[] {"image/jpeg"}, null);
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
