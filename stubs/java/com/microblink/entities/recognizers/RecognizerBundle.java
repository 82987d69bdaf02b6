// Stand-in for the Microblink SDK (not served here): the recognizers a runner works with, and how it runs them.
package com.microblink.entities.recognizers;

public class RecognizerBundle {

    public enum FrameQualityEstimationMode {
        AUTOMATIC,
        ALWAYS_ON
    }

    private boolean allowMultipleScanResultsOnSingleImage;
    private FrameQualityEstimationMode frameQualityEstimationMode = FrameQualityEstimationMode.AUTOMATIC;

    public RecognizerBundle(Recognizer... recognizers) {
    }

    public void setAllowMultipleScanResultsOnSingleImage(boolean allow) {
        this.allowMultipleScanResultsOnSingleImage = allow;
    }

    public void setFrameQualityEstimationMode(FrameQualityEstimationMode mode) {
        this.frameQualityEstimationMode = mode;
    }
}
