// Stand-in for the Microblink SDK's BlinkCardOverlayView (not served): the callbacks a card-scanning screen drives.
package com.microblink.fragment.overlay.blinkcard;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.microblink.entities.recognizers.blinkcard.BlinkCardProcessingStatus;
import com.microblink.fragment.overlay.components.TorchController;
import com.microblink.view.recognition.DetectionStatus;
import com.microblink.view.recognition.RecognizerRunnerView;

public interface BlinkCardOverlayView {

    ViewGroup createLayout(Activity activity, @Nullable ViewGroup parent);

    TorchController createTorchController(RecognizerRunnerView recognizerRunnerView);

    void disableManualEntryButton();

    void enableManualEntryButton(View.OnClickListener onClickListener);

    void onCardDetectionUpdate(DetectionStatus detectionStatus);

    void onFirstSideScanStarted();

    void onFrameProcessingStatus(BlinkCardProcessingStatus processingStatus);

    void onScanningPaused();

    void onScanningResumed();

    void onSecondSideScanStarted();

    void onTorchStateChanged(boolean on);
}
