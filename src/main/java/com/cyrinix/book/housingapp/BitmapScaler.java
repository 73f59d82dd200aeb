package com.cyrinix.book.housingapp;

import android.graphics.Bitmap;

/**
 * Resizes photos before they are uploaded.
 */
public class BitmapScaler {

    /**
     * Returns the bitmap scaled to the given width, with the height changed in the same
     * proportion (rounded, at least 1 pixel). The source bitmap is left as it is; a bitmap that
     * already has that width may come back as the same object.
     */
    public static Bitmap scaleToFitWidth(Bitmap b, int width) {
        float factor = width / (float) b.getWidth();
        int height = Math.max(1, Math.round(b.getHeight() * factor));
        return Bitmap.createScaledBitmap(b, width, height, true);
    }
}
