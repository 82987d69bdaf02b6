// Stand-in for the Microblink SDK (not served here): reads the machine-readable zone; the stand-in reads nothing, so its result stays Empty.
package com.microblink.entities.recognizers.blinkid.mrtd;

import com.microblink.entities.recognizers.Recognizer;
import com.microblink.image.Image;

public class MrtdRecognizer extends Recognizer<MrtdRecognizer.Result> {
    public MrtdRecognizer() {
        super(new Result());
    }

    public void setAllowUnparsedResults(boolean value) {
    }

    public void setAllowUnverifiedResults(boolean value) {
    }

    public void setAllowSpecialCharacters(boolean value) {
    }

    public void setReturnFullDocumentImage(boolean value) {
    }

    public void setFullDocumentImageDpi(int dpi) {
    }

    public static class Result extends Recognizer.Result {
        private final MrzResult mrzResult = new MrzResult();

        public MrzResult getMrzResult() {
            return mrzResult;
        }

        public Image getFullDocumentImage() {
            return null;
        }
    }
}
