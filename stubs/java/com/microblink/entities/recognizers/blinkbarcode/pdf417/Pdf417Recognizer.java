// Stand-in for the Microblink SDK (not served here): reads PDF417 barcodes; the stand-in reads nothing, so its result stays Empty.
package com.microblink.entities.recognizers.blinkbarcode.pdf417;

import com.microblink.entities.recognizers.Recognizer;

public class Pdf417Recognizer extends Recognizer<Pdf417Recognizer.Result> {
    public Pdf417Recognizer() {
        super(new Result());
    }

    public void setNullQuietZoneAllowed(boolean value) {
    }

    public void setScanUncertain(boolean value) {
    }

    public void setScanInverse(boolean value) {
    }

    public static class Result extends Recognizer.Result {
        public String getStringData() {
            return "";
        }
    }
}
