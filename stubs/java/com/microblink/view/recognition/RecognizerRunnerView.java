// Stand-in for the Microblink SDK's RecognizerRunnerView (the camera view; no camera here): it keeps the torch state it is set to.
package com.microblink.view.recognition;

import android.content.Context;
import android.widget.FrameLayout;

public class RecognizerRunnerView extends FrameLayout {

    private boolean torchOn = false;

    public RecognizerRunnerView(Context context) {
        super(context);
    }

    public void setTorchState(boolean on) {
        torchOn = on;
    }

    public boolean isTorchOn() {
        return torchOn;
    }
}
