// Stand-in for the Microblink SDK (not served here): finds the face photo on a document; the stand-in reads nothing, so its result stays Empty.
package com.microblink.entities.recognizers.blinkid.documentface;

import com.microblink.entities.recognizers.Recognizer;
import com.microblink.image.Image;

public class DocumentFaceRecognizer extends Recognizer<DocumentFaceRecognizer.Result> {
    private boolean returnFullDocumentImage;
    private int fullDocumentImageDpi = 250;
    private boolean returnFaceImage;
    private int faceImageDpi = 250;
    private DocumentFaceDetectorType detectorType = DocumentFaceDetectorType.IDENTITY_CARD_TD1;

    public DocumentFaceRecognizer() {
        super(new Result());
    }

    public void setReturnFullDocumentImage(boolean value) {
        this.returnFullDocumentImage = value;
    }

    public void setFullDocumentImageDpi(int dpi) {
        this.fullDocumentImageDpi = dpi;
    }

    public void setReturnFaceImage(boolean value) {
        this.returnFaceImage = value;
    }

    public void setFaceImageDpi(int dpi) {
        this.faceImageDpi = dpi;
    }

    public void setDetectorType(DocumentFaceDetectorType type) {
        this.detectorType = type;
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
