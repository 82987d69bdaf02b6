package com.zaldedor.fphiselphidwidgetcore;

/**
 * A recognized text and its box; the OCR model works with boxes relative to the image (0..1).
 */
public class FPhiSelphIDOCRTextInfo {
    public float left;
    public float top;
    public float right;
    public float bottom;
    public String text;

    public FPhiSelphIDOCRTextInfo(float left, float top, float right, float bottom, String text) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.text = text;
    }
}
