/*
 * Writes a bitmap into the shared MediaStore images collection through a ContentResolver and
 * reports where it went.
 */
package com.valdelia.kidscitygame;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.OutputStream;

/**
 * Stores pictures in the device's picture collection.
 */
public class ImageSaver {

    /** Stores the bitmap as a JPEG and returns its Uri as a string, or null when it can't. */
    public static String insertImage(ContentResolver contentResolver, Bitmap source, String title, String description) {
        if (source == null) return null;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // MediaStore keeps this date in seconds, so the milliseconds are divided by 1000.
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        Uri uri = null;
        try {
            uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // The stream closes before the Uri is returned, so the JPEG is complete by the time a
            // caller opens it.
            try (OutputStream out = contentResolver.openOutputStream(uri)) {
                source.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return uri.toString();
        } catch (Exception e) {
            // Removes the row inserted above, so a failed write leaves no empty picture behind.
            if (uri != null) contentResolver.delete(uri, null, null);
            return null;
        }
    }
}
