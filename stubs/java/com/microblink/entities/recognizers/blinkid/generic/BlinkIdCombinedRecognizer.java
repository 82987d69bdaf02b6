// Stand-in for the Microblink SDK (not served here): reads both sides of an identity document (printed
// fields, MRZ, barcode, images); the stand-in reads nothing, so its result stays Empty.
package com.microblink.entities.recognizers.blinkid.generic;

import com.microblink.entities.recognizers.Recognizer;
import com.microblink.entities.recognizers.blinkid.generic.barcode.BarcodeResult;
import com.microblink.entities.recognizers.blinkid.generic.classinfo.ClassInfo;
import com.microblink.entities.recognizers.blinkid.generic.classinfo.Country;
import com.microblink.entities.recognizers.blinkid.generic.classinfo.Region;
import com.microblink.entities.recognizers.blinkid.generic.classinfo.Type;
import com.microblink.entities.recognizers.blinkid.generic.viz.VizResult;
import com.microblink.entities.recognizers.blinkid.mrtd.MrzResult;
import com.microblink.image.Image;
import com.microblink.results.date.DateResult;

public class BlinkIdCombinedRecognizer extends Recognizer<BlinkIdCombinedRecognizer.Result> {
    public BlinkIdCombinedRecognizer() {
        super(new Result());
    }

    /**
     * These setters ignore their arguments here; in the SDK they decide what the recognizer
     * extracts and returns, such as images.
     */
    public void setReturnFaceImage(boolean value) { }
    public void setFaceImageDpi(int dpi) { }
    public void setReturnFullDocumentImage(boolean value) { }
    public void setFullDocumentImageDpi(int dpi) { }
    public void setAllowBlurFilter(boolean value) { }
    public void setAllowUnverifiedMrzResults(boolean value) { }
    public void setAllowUnparsedMrzResults(boolean value) { }
    public void setAnonymizationMode(AnonymizationMode mode) { }
    public void setClassFilter(ClassFilter filter) { }

    public static class Result extends Recognizer.Result {
        public boolean isScanningFirstSideDone() { return false; }
        /**
         * Always an empty class here, with every part NONE so isEmpty is true, where the SDK gives
         * the class of the document read.
         */
        public ClassInfo getClassInfo() { return new ClassInfo(Country.NONE, Region.NONE, Type.NONE, ""); }
        public Image getFullDocumentFrontImage() { return null; }
        public Image getFullDocumentBackImage() { return null; }
        public Image getFaceImage() { return null; }
        public VizResult getFrontVizResult() { return new VizResult(); }
        public VizResult getBackVizResult() { return new VizResult(); }
        public MrzResult getMrzResult() { return new MrzResult(); }
        public BarcodeResult getBarcodeResult() { return new BarcodeResult(); }
        public DateResult getDateOfBirth() { return new DateResult(null); }
        public DateResult getDateOfExpiry() { return new DateResult(null); }
    }
}
