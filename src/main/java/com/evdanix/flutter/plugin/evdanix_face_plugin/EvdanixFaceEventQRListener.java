/*
 * Answers the widget's QR validity check from a static flag that observer notifications set, after
 * logging each scanned content to the shared QR log model.
 */
package com.evdanix.flutter.plugin.evdanix_face_plugin;

import com.zaldedor.fphiwidgetcore.IFPhiWidgetQR;

import java.util.Observable;
import java.util.Observer;

public class EvdanixFaceEventQRListener implements IFPhiWidgetQR, Observer {

    public static Boolean isValidQR = false;

    @Override
    public boolean isValidQR(String content) {
        EvdanixFaceLogQRModel.getLogModel().setCurrentLogJSON(content);
        if (isValidQR){
            return true;
        }else {
            return false;
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // Only the text "true", in any letter case, sets the flag; anything else clears it.
        isValidQR = Boolean.parseBoolean(o.toString());
    }
}
