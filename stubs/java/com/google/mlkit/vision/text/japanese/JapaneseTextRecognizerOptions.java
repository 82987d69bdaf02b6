// Stand-in for ML Kit's Japanese text-recognition options (the japanese model artifact is not served here):
// the model is not in this build, so build() refuses and FPhiWidgetML falls back to the Latin one.
package com.google.mlkit.vision.text.japanese;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public abstract class JapaneseTextRecognizerOptions implements TextRecognizerOptionsInterface {

    private JapaneseTextRecognizerOptions() {
    }

    public static class Builder {
        public JapaneseTextRecognizerOptions build() {
            throw new UnsupportedOperationException("Japanese text recognition model is not available");
        }
    }
}
