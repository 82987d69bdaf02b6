package com.zaldedor.fphiwidgetcore;

/**
 * What the preview asks of the Activity that holds it.
 */
public interface WidgetPreviewListener {
    void onFinish();

    void requestCamera(boolean useFront);
}
