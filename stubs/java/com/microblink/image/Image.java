// Stand-in for the Microblink SDK (not served here): an image a recognizer returns, kept as a bitmap.
package com.microblink.image;

import android.graphics.Bitmap;

public class Image {
    private final Bitmap bitmap;

    public Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * A copy the caller owns.
     */
    public Bitmap convertToBitmap() {
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}
