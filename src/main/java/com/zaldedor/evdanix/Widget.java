package com.zaldedor.evdanix;

import android.content.Context;

import com.zaldedor.fphiwidgetcore.FPhiWidgetAndroid;
import com.zaldedor.fphiwidgetcore.FPhiWidgetDrawerAbstract;
import com.zaldedor.fphiwidgetcore.WidgetConfiguration;
import com.zaldedor.fphiwidgetcore.WidgetResourceManager;

/**
 * The face capture Activity: this package's Drawer on the state graph in res/raw/face_widget_graph.xml.
 * Started with the extra "configuration" (a WidgetConfiguration); its result is the extra "result"
 * (a WidgetResult).
 */
public class Widget extends FPhiWidgetAndroid {

    @Override
    protected FPhiWidgetDrawerAbstract getDrawer(WidgetResourceManager rm, WidgetConfiguration c) {
        return new Drawer(rm, c);
    }

    @Override
    protected int getGraphResourceId(Context context) {
        return context.getResources().getIdentifier("face_widget_graph", "raw", context.getPackageName());
    }
}
