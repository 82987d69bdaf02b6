package com.evdanix.flutter.plugin.evdanix_face_plugin;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Observable;

/**
 * The last QR text the face widget read, as JSON ({"content"}); its observers get each new one.
 */
public class EvdanixFaceLogQRModel extends Observable {

    private static EvdanixFaceLogQRModel logModel;
    private String currentLogJSON;

    public static synchronized EvdanixFaceLogQRModel getLogModel() {
        if (logModel == null) {
            logModel = new EvdanixFaceLogQRModel();
        }
        return logModel;
    }

    public void setCurrentLogJSON(String content) {
        try {
            currentLogJSON = new JSONObject().put("content", content).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        setChanged();
        notifyObservers(currentLogJSON);
    }
}
