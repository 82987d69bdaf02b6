// Stand-in for the Microblink SDK (not served here): reads 1D and QR barcodes; the stand-in reads nothing, so its result stays Empty.
package com.microblink.entities.recognizers.blinkbarcode.barcode;

import com.microblink.entities.recognizers.Recognizer;
import com.microblink.entities.recognizers.blinkbarcode.BarcodeType;

public class BarcodeRecognizer extends Recognizer<BarcodeRecognizer.Result> {
    public BarcodeRecognizer() {
        super(new Result());
    }

    public void setScanQrCode(boolean value) {
    }

    public void setScanEan8(boolean value) {
    }

    public void setScanEan13(boolean value) {
    }

    public void setScanCode39(boolean value) {
    }

    public void setScanCode128(boolean value) {
    }

    public void setScanPdf417(boolean value) {
    }

    public static class Result extends Recognizer.Result {
        public BarcodeType getBarcodeType() {
            return BarcodeType.None;
        }

        public String getStringData() {
            return "";
        }
    }
}
