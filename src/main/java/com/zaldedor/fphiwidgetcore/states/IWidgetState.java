package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

/**
 * One state of the widget graph: entered by name, then fed every camera frame and every draw.
 */
public interface IWidgetState {
    void onEnterState(FPhiWidgetPreview widget, String state);

    void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera);

    void onDraw(FPhiWidgetPreview widget, Canvas canvas);
}
