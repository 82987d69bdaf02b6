/*
 * Holds one recognized word and its bounding box in pixels, the smallest unit inside an OCR line.
 */
package com.zaldedor.fphiselphidwidgetcore;

/**
 * A recognized word and its box (in pixels).
 */
public class FPhiSelphIDOCRElementInfo {
    public float left;
    public float top;
    public float right;
    public float bottom;
    public String text;

    public FPhiSelphIDOCRElementInfo(float left, float top, float right, float bottom, String text) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.text = text;
    }
}
