// Stand-in for the Microblink SDK's TorchController (not served): the torch button switches the camera view's torch and shows its icon.
package com.microblink.fragment.overlay.components;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.microblink.view.recognition.RecognizerRunnerView;

public class TorchController {

    /** With no button (the overlay hides it) there is nothing to set up. */
    public void setup(@Nullable final ImageView torchButton, final RecognizerRunnerView recognizerRunnerView,
                      final Drawable torchOnIcon, final Drawable torchOffIcon) {
        if (torchButton == null) {
            return;
        }
        torchButton.setImageDrawable(recognizerRunnerView.isTorchOn() ? torchOnIcon : torchOffIcon);
        torchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recognizerRunnerView.setTorchState(!recognizerRunnerView.isTorchOn());
                torchButton.setImageDrawable(recognizerRunnerView.isTorchOn() ? torchOnIcon : torchOffIcon);
            }
        });
    }
}
