/*
 * Prepares the widget for a new session: it keeps the screen on, reads the passive-mode flag,
 * zeroes both status histories and the session statistics, and loads view and translation XML into
 * the resource manager when these are provided. Frames and drawing are ignored.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.app.Activity;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.WindowManager;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCNothing implements IWidgetState {


    public void onEnterState(FPhiWidgetPreview widget, String state) {
        widget.sendEvent("StateChange", state);

        ((Activity) widget.getContext()).getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String isPassive = widget.getConfiguration().getParam("isPassive");
        // Only the exact value "y" turns passive mode on; null or any other value turns it off.
        widget.isPassiveMode = isPassive != null && isPassive.equals("y");

        for (int i = 0; i < 50; i++)
            widget.faceStabilizedStatusHistory[i] = 0;

        for (int i = 0; i < 50; i++)
            widget.livenessMoveStatusHistory[i] = 0;

        // The session timestamp is stored in whole seconds since the Unix epoch.
        widget.stat_date = System.currentTimeMillis() / 1000L;
        widget.stat_language = widget.RM.getLanguage();
        widget.stat_success_attemps = 0;
        widget.stat_fail_attemps = 0;
        widget.stat_final_status = "";
        widget.stat_attempt_string = "";
        widget.stat_final_string = "";

        String xml = widget.getConfiguration().getViewsContent();
        if (xml != null && !xml.isEmpty()) widget.RM.readWidgetXMLinDOM(xml);

        String xmlTranslations = widget.getConfiguration().getTranslationsContent();
        if (xmlTranslations != null && !xmlTranslations.isEmpty()) widget.RM.readLocalizedStringsInDOM(xmlTranslations);
    }

    
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }


    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {

    }
}
