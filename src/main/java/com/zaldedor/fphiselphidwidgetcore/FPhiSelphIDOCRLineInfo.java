package com.zaldedor.fphiselphidwidgetcore;

import java.util.ArrayList;
import java.util.List;

/**
 * A line of recognized text: its box (in pixels) and its elements (words).
 */
public class FPhiSelphIDOCRLineInfo {
    public float left;
    public float top;
    public float right;
    public float bottom;
    public String text;

    public List<FPhiSelphIDOCRElementInfo> elements = new ArrayList<FPhiSelphIDOCRElementInfo>();
    public FPhiSelphIDOCRLineInfo(float left, float top, float right, float bottom, String text) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.text = text;
    }
}
