package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

/**
 * Entered once a QR code is accepted. The Drawer covers the view while the back camera is released
 * and the front camera is opened for the face capture.
 */
public class WidgetStateUCQRChangeCamera implements IWidgetState {

    public void onEnterState(FPhiWidgetPreview widget, String state) {
        widget.sendEvent("StateChange", state);
        widget.releaseCamera();
        if (widget.listener != null) {
            widget.listener.requestCamera(true);
        }
        widget.graph.sendMessage("Continue");
    }

    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {

    }

    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }
}
