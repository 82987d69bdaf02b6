/*
 * Keeps one shared store of captured FPhiImage objects, plus a best image and a cropped best
 * image, reached through getInstance, which creates it on first use. Callers add images and set
 * the best images during capture, then read them back. Reset swaps in a new instance and carries
 * over only the log-images flag.
 */
package com.zaldedor.fphiwidgetcore;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistent data through the widget. Contains the images captured during the process
 */
public class WidgetPersistentData {

    private List<FPhiImage> _imageList;
    private FPhiImage _bestImage;
    private FPhiImage _bestImageCropped;
    private static WidgetPersistentData mInstance = null;
    @Deprecated  // enable images or not
    private boolean _enableImages;
    private boolean _logImages;

    private WidgetPersistentData() {
        _imageList = new ArrayList<FPhiImage>(30); //try 30 capacity
        _bestImage = null;
        _bestImageCropped = null;
        _enableImages = false;
        _logImages = false;
    }

    /**
     * Only Reset uses this constructor, so that the log setting survives a reset while everything
     * else starts empty.
     */
    private WidgetPersistentData(boolean enableLogImages) {
        _imageList = new ArrayList<FPhiImage>(30); //try 30 capacity
        _bestImage = null;
        _bestImageCropped = null;
        _enableImages = false;
        _logImages = enableLogImages;
    }

    public static WidgetPersistentData getInstance() {

        if (mInstance == null) {
            mInstance = new WidgetPersistentData();
        }
        return mInstance;
    }

    public List<FPhiImage> getImageList() {
        return _imageList;
    }

    public FPhiImage getBestImage() {
        return _bestImage;
    }

    public FPhiImage getBestImageCropped() {
        return _bestImageCropped;
    }

    public void addImage(FPhiImage fPhiImage) {
        _imageList.add(fPhiImage);
    }

    public void setBestImage(FPhiImage bestImage) {
        _bestImage = bestImage;
    }

    public void setBestImageCropped(FPhiImage bestImageCropped) {
        _bestImageCropped = bestImageCropped;
    }

    /**
     * True only when the list exists and holds zero items; a null list gives false.
     */
    public boolean isEmptyImages() {
        if (_imageList != null && _imageList.size() == 0) {
            return true;
        }
        return false;
    }

    @Deprecated
    public boolean isImagesEnabled() {
        return _enableImages;
    }

    @Deprecated
    public void enableImages(boolean enableImages) {
        this._enableImages = enableImages;
    }

    public boolean isLogImages() {
        return this._logImages;
    }

    public void logImages(boolean logImages) {
        this._logImages = logImages;
    }

    /**
     * Reset replaces the object instead of clearing it, so a list already taken from getImageList
     * keeps its old images.
     */
    public static void Reset() {
        if (mInstance == null) {
            mInstance = new WidgetPersistentData();
        } else {
            // For example, after logImages(true), the new instance has no images, null best
            // images, images disabled and logging still on.
            mInstance = new WidgetPersistentData(mInstance.isLogImages());
        }
    }

}
