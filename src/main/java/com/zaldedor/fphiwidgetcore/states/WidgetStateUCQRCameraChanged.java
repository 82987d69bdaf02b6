package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

/**
 * The new camera runs while the Drawer fades the cover out over 1 s; then the capture starts.
 */
public class WidgetStateUCQRCameraChanged implements IWidgetState {

    private long clockCameraChanged;

    public void onEnterState(FPhiWidgetPreview widget, String state) {
        widget.sendEvent("StateChange", state);
        clockCameraChanged = System.currentTimeMillis();
    }

    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        if (widget.actualTimeCamera - clockCameraChanged > 1000) {
            widget.graph.sendMessage("Continue");
        }
    }

    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }
}
