// Stand-in for the Microblink SDK (not served here): reads 1D and QR barcodes; the stand-in reads nothing, so its result stays Empty.
package com.microblink.entities.recognizers.blinkbarcode.barcode;

import com.microblink.entities.recognizers.Recognizer;
import com.microblink.entities.recognizers.blinkbarcode.BarcodeType;

public class BarcodeRecognizer extends Recognizer<BarcodeRecognizer.Result> {
    private boolean scanQrCode;
    private boolean scanEan8;
    private boolean scanEan13;
    private boolean scanCode39;
    private boolean scanCode128;
    private boolean scanPdf417;

    public BarcodeRecognizer() {
        super(new Result());
    }

    public void setScanQrCode(boolean value) {
        this.scanQrCode = value;
    }

    public void setScanEan8(boolean value) {
        this.scanEan8 = value;
    }

    public void setScanEan13(boolean value) {
        this.scanEan13 = value;
    }

    public void setScanCode39(boolean value) {
        this.scanCode39 = value;
    }

    public void setScanCode128(boolean value) {
        this.scanCode128 = value;
    }

    public void setScanPdf417(boolean value) {
        this.scanPdf417 = value;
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
