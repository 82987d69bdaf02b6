package com.zaldedor.fphiselphidwidgetcore;

/**
 * Implemented by the Activity that hosts the preview: the preview asks it for the camera and tells
 * it when the capture has ended.
 */
public interface WidgetPreviewListener {
    void onFinish();

    void requestCamera(boolean frontCamera);
}
