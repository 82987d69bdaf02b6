// Stand-in for ML Kit's Chinese text-recognition options (the chinese model artifact is not served here):
// the model is not in this build, so build() refuses and FPhiWidgetML falls back to the Latin one.
package com.google.mlkit.vision.text.chinese;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public abstract class ChineseTextRecognizerOptions implements TextRecognizerOptionsInterface {

    private ChineseTextRecognizerOptions() {
    }

    public static class Builder {
        public ChineseTextRecognizerOptions build() {
            throw new UnsupportedOperationException("Chinese text recognition model is not available");
        }
    }
}
