// Stand-in for the Microblink SDK (not served here): finds the face photo on a document; the stand-in reads nothing, so its result stays Empty.
package com.microblink.entities.recognizers.blinkid.documentface;

import com.microblink.entities.recognizers.Recognizer;
import com.microblink.image.Image;

public class DocumentFaceRecognizer extends Recognizer<DocumentFaceRecognizer.Result> {
    public DocumentFaceRecognizer() {
        super(new Result());
    }

    public void setReturnFullDocumentImage(boolean value) {
    }

    public void setFullDocumentImageDpi(int dpi) {
    }

    public void setReturnFaceImage(boolean value) {
    }

    public void setFaceImageDpi(int dpi) {
    }

    public void setDetectorType(DocumentFaceDetectorType type) {
    }

    public static class Result extends Recognizer.Result {
        public Image getFaceImage() {
            return null;
        }

        public Image getFullDocumentImage() {
            return null;
        }
    }
}
