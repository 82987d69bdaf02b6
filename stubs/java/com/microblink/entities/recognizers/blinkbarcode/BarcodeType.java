// Stand-in for the Microblink SDK (not served here): the kinds of barcode.
package com.microblink.entities.recognizers.blinkbarcode;

public enum BarcodeType {
    None
}
