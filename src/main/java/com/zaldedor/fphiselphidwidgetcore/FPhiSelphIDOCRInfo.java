package com.zaldedor.fphiselphidwidgetcore;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Text recognized on one image: the full text, the image analyzed and its blocks (in pixels).
 */
public class FPhiSelphIDOCRInfo {
    public String text;
    public Bitmap image;
    public List<FPhiSelphIDOCRBlockInfo> blocks = new ArrayList<FPhiSelphIDOCRBlockInfo>();
}
