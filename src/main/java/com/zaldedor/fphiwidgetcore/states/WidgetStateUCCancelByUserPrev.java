package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

/**
 * Entered on a user cancel; moves on to the cancel at once.
 */
public class WidgetStateUCCancelByUserPrev implements IWidgetState {

    public void onEnterState(FPhiWidgetPreview widget, String state) {
        widget.sendEvent("StateChange", state);
        widget.graph.sendMessage("Continue");
    }

    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {

    }

    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }
}
