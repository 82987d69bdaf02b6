package com.evdanix.flutter.plugin.evdanix_face_plugin;

import com.zaldedor.fphiwidgetcore.IFPhiWidgetEventListener;

public class EvdanixFaceEventListener implements IFPhiWidgetEventListener {
    @Override
    public void onEvent(long timestamp, String type, String info) {
        // The timestamp is stored as a decimal string, under "code".
        EvdanixFaceLogModel.getLogModel().setCurrentLogJSON(""+timestamp, type, info);
    }
}
