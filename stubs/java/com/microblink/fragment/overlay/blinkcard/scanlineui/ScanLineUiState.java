// Stand-in for the Microblink SDK's ScanLineUiState (not served): what the scan-line overlay shows, and how card detection moves it.
package com.microblink.fragment.overlay.blinkcard.scanlineui;

import com.microblink.view.recognition.DetectionStatus;

public enum ScanLineUiState {
    /** Shows at once and may be left at once. */
    SCANNING(false, null, 0),
    /** Stays at least 1.5 s so the message can be read. */
    ERROR_CARD_NOT_FULLY_VISIBLE(true, "Keep the whole card inside the frame", 1500),
    /** Left when the flip is over, which the overlay times itself. */
    FLIP_ANIMATION(false, null, 0);

    public final boolean isError;
    public final String errorMessage;
    public final long minDurationMs;

    ScanLineUiState(boolean isError, String errorMessage, long minDurationMs) {
        this.isError = isError;
        this.errorMessage = errorMessage;
        this.minDurationMs = minDurationMs;
    }

    /** The state that follows the current one when the detector reports the given status. */
    public static ScanLineUiState transition(ScanLineUiState current, DetectionStatus detectionStatus) {
        if (current == FLIP_ANIMATION) {
            return FLIP_ANIMATION;
        }
        return detectionStatus == DetectionStatus.PARTIAL_OBJECT ? ERROR_CARD_NOT_FULLY_VISIBLE : SCANNING;
    }
}
