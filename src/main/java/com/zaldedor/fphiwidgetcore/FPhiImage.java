/*
 * Pairs a Bitmap with the extraction result, detection time and rotation it came with. The
 * four-argument constructor copies width, height and config from the bitmap, so img must be
 * non-null.
 */
package com.zaldedor.fphiwidgetcore;

import android.graphics.Bitmap;

import com.zaldedor.sdk.extractor.ExtractionResult;

public class FPhiImage{

    ExtractionResult[] imageResult;
    long timeDetect;
    int rotation;
    private int width;
    private int height;
    private Bitmap image;
    private Bitmap.Config imageFormat;


    public FPhiImage(){}

    public FPhiImage(Bitmap img, ExtractionResult result, long time, int rotation) {
        image = img;
        // The result is kept in a one-element array and getDetectResult reads index 0. On an
        // object from the no-argument constructor the array is null, so that call throws
        // NullPointerException.
        imageResult = new ExtractionResult[1];
        imageResult[0] = result;
        timeDetect = time;
        this.rotation = rotation;
        width = image.getWidth();
        height = image.getHeight();
        imageFormat = image.getConfig();
    }
    public Bitmap getImage() {
        return image;
    }

    public ExtractionResult getDetectResult() {
        return imageResult[0];
    }

    public long getTimeDetect() {
        return timeDetect;
    }

    public int getRotation() {
        return rotation;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Changes only the stored value; the bitmap itself is not resized.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Bitmap.Config getFormat() {
        return imageFormat;
    }

    public void setFormat(Bitmap.Config imageFormat) {
        this.imageFormat = imageFormat;
    }
}
