/*
 * Holds one camera frame and its metadata for extraction: rotation, size, timestamp, pixel format
 * and an optional ExtractionResult. Both data constructors copy the byte array, so later changes
 * to the caller's buffer do not reach this object. setExtractImageData and getExtractImageData
 * share the array without copying.
 */
package com.zaldedor.fphiwidgetcore;

import android.content.Context;

import com.zaldedor.sdk.extractor.ExtractionResult;
import com.zaldedor.sdk.imaging.ImageFormat;

public class ExtractParams {
    private byte[] extractImageData;
    private ExtractionResult detectResult;
    private int extractRotation;
    private int width;
    private int height;
    private long time;
    private ImageFormat format;


    /**
     * Leaves every field at its Java default: null data, result and format, and zero sizes and
     * time.
     */
    public ExtractParams(){}

    /**
     * The result starts null and the format is fixed to YUV_NV21. A null imageData throws
     * NullPointerException at clone.
     */
    public ExtractParams(Context context, byte[] imageData, long time, int rotation, int width, int height) {
        this.extractImageData = imageData.clone();

        this.detectResult = null;
        this.extractRotation = rotation;
        this.width = width;
        this.height = height;
        this.time = time;
        this.format = ImageFormat.YUV_NV21;
    }


    /**
     * Unlike the other constructor, here the caller supplies the detection result and the format.
     */
    public ExtractParams(byte[] imageData, ExtractionResult result, long time, int rotation, int width, int height, ImageFormat format) {
        this.extractImageData = imageData.clone();
        this.detectResult = result;
        this.extractRotation = rotation;
        this.width = width;
        this.height = height;
        this.time = time;
        this.format=format;
    }

    public byte[] getExtractImageData() {
        return extractImageData;
    }

    public void setExtractImageData(byte[] extractImageData) {
        this.extractImageData = extractImageData;
    }

    public int getExtractRotation() {
        return extractRotation;
    }

    public void setExtractRotation(int extractRotation) {
        this.extractRotation = extractRotation;
    }

    public ExtractionResult getExtractionResult() {
        return detectResult;
    }

    public void setExtractionResult(ExtractionResult result) {
        this.detectResult = result;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public ImageFormat getFormat() {
        return format;
    }

    public void setFormat(ImageFormat format) {
        this.format = format;
    }

    public void normalize(Context context) {
    }
}
