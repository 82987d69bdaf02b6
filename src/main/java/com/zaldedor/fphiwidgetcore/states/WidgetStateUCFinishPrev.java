package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

/**
 * Shown when the capture has ended; moves on to the finish at once.
 */
public class WidgetStateUCFinishPrev implements IWidgetState {

    public void onEnterState(FPhiWidgetPreview widget, String state) {
        widget.sendEvent("StateChange", state);
        widget.graph.sendMessage("Continue");
    }

    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {

    }

    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }
}
