package com.zaldedor.fphiselphidwidgetcore;

import java.util.ArrayList;
import java.util.List;

/**
 * A block of recognized text: its box (in pixels) and its lines.
 */
public class FPhiSelphIDOCRBlockInfo {
    public float left;
    public float top;
    public float right;
    public float bottom;
    public String text;

    public List<FPhiSelphIDOCRLineInfo> lines = new ArrayList<FPhiSelphIDOCRLineInfo>();
    public FPhiSelphIDOCRBlockInfo(float left, float top, float right, float bottom, String text) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.text = text;
    }
}
