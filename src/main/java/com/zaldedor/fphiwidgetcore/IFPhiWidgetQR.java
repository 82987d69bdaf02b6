package com.zaldedor.fphiwidgetcore;

/**
 * Decides whether the text of a scanned QR code is accepted.
 */
public interface IFPhiWidgetQR {
    boolean isValidQR(String content);
}
