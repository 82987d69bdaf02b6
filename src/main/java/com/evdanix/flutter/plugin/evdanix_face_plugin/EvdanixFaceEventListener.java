package com.evdanix.flutter.plugin.evdanix_face_plugin;

import com.zaldedor.fphiwidgetcore.IFPhiWidgetEventListener;

public class EvdanixFaceEventListener implements IFPhiWidgetEventListener {
    @Override
    public void onEvent(long l, String s, String s1) {
        // The numeric event code is stored as a decimal string.
        EvdanixFaceLogModel.getLogModel().setCurrentLogJSON(""+l, s, s1);
    }
}
