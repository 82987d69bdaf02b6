package com.zaldedor.fphiselphidwidgetcore;

/**
 * Result of FPhiWidgetML.extractOCRFromDocument; tag is the ML tag it was called with.
 */
public interface FPhiWidgetMLCallback {
    void onSuccessResult(String tag, FPhiSelphIDOCRInfo result);

    void onException(String tag, Exception e);
}
