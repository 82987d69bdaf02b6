/*
 * Entry state that reports its own name as a StateChange event and at once sends Continue to the
 * state graph; while in it, camera frames and drawing do nothing.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

/**
 * Shown before capture starts; moves on to the extraction at once.
 */
public class WidgetStateUCWaitingFacePrev implements IWidgetState {

    public void onEnterState(FPhiWidgetPreview widget, String state) {
        widget.sendEvent("StateChange", state);
        widget.graph.sendMessage("Continue");
    }

    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {

    }

    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }
}
