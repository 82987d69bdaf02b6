// Stand-in for ML Kit's Korean text-recognition options (the korean model artifact is not served here):
// the model is not in this build, so build() refuses and FPhiWidgetML falls back to the Latin one.
package com.google.mlkit.vision.text.korean;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public abstract class KoreanTextRecognizerOptions implements TextRecognizerOptionsInterface {

    private KoreanTextRecognizerOptions() {
    }

    public static class Builder {
        public KoreanTextRecognizerOptions build() {
            throw new UnsupportedOperationException("Korean text recognition model is not available");
        }
    }
}
