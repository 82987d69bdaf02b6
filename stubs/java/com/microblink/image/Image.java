// Stand-in for the Microblink SDK (not served here): an image a recognizer returns; the stand-in's recognizers read nothing and return none.
package com.microblink.image;

import android.graphics.Bitmap;

public abstract class Image {

    public abstract Bitmap convertToBitmap();
}
