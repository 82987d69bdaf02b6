package com.zaldedor.selphid;

import android.content.Context;

import com.zaldedor.fphiselphidwidgetcore.FPhiWidgetAndroid;
import com.zaldedor.fphiselphidwidgetcore.FPhiWidgetDrawerC;
import com.zaldedor.fphiselphidwidgetcore.WidgetResourceManager;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDDocumentSide;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDDocumentType;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDScanMode;

/**
 * The document capture Activity: this package's Drawer on the state graph in
 * res/raw/document_widget_graph.xml. Started with the extra "configuration" (a
 * WidgetSelphIDConfiguration); its result is the extra "result" (a WidgetSelphIDResult).
 */
public class Widget extends FPhiWidgetAndroid {

    @Override
    protected FPhiWidgetDrawerC.FPhiWidgetDrawerAbstract getDrawer(WidgetResourceManager resourceManager, WidgetSelphIDDocumentType documentType, WidgetSelphIDDocumentSide documentSide, WidgetSelphIDScanMode scanMode) {
        return new Drawer(resourceManager, documentType, documentSide, scanMode);
    }

    @Override
    protected int getGraphResourceId(Context context) {
        return context.getResources().getIdentifier("document_widget_graph", "raw", context.getPackageName());
    }
}
