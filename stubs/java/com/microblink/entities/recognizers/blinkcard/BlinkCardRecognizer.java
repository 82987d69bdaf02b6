// Stand-in for the Microblink SDK (not served here): reads both sides of a payment card; the stand-in reads nothing, so its result stays Empty.
package com.microblink.entities.recognizers.blinkcard;

import com.microblink.entities.recognizers.Recognizer;
import com.microblink.image.Image;
import com.microblink.results.date.DateResult;

public class BlinkCardRecognizer extends Recognizer<BlinkCardRecognizer.Result> {
    public BlinkCardRecognizer() {
        super(new Result());
    }

    /**
     * Each setter ignores its argument in this stub, while the SDK's setters change what its
     * recognizer extracts and returns.
     */
    public void setReturnFullDocumentImage(boolean value) { }
    public void setFullDocumentImageDpi(int dpi) { }
    public void setAllowBlurFilter(boolean value) { }
    public void setExtractIban(boolean value) { }
    public void setExtractExpiryDate(boolean value) { }
    public void setExtractCvv(boolean value) { }
    public void setExtractOwner(boolean value) { }
    public void setSignResult(boolean value) { }

    public static class Result extends Recognizer.Result {
        public boolean isScanningFirstSideDone() { return false; }
        public Image getFirstSideFullDocumentImage() { return null; }
        public Image getSecondSideFullDocumentImage() { return null; }
        public String getCardNumber() { return ""; }
        public String getCardNumberPrefix() { return ""; }
        public DateResult getExpiryDate() { return new DateResult(null); }
        public String getCvv() { return ""; }
        public String getIban() { return ""; }
        public String getOwner() { return ""; }
        public Issuer getIssuer() { return null; }
        public boolean isCardNumberValid() { return false; }
    }
}
