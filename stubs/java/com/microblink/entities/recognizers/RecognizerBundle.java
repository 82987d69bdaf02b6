// Stand-in for the Microblink SDK (not served here): the recognizers a runner works with, and how it runs them.
package com.microblink.entities.recognizers;

public class RecognizerBundle {

    public enum FrameQualityEstimationMode {
        ALWAYS_ON
    }

    public RecognizerBundle(Recognizer... recognizers) {
    }

    public void setAllowMultipleScanResultsOnSingleImage(boolean allow) {
    }

    public void setFrameQualityEstimationMode(FrameQualityEstimationMode mode) {
    }
}
