/*
 * Builds the face widget's latest event as a JSON text and pushes it to every registered observer.
 * One shared instance, created on first use, serves the whole process.
 */
package com.evdanix.flutter.plugin.evdanix_face_plugin;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Observable;

/**
 * The face widget's last event as JSON ({"code", "type", "info"}); its observers get each new one.
 */
public class EvdanixFaceLogModel extends Observable {

    private static EvdanixFaceLogModel logModel;
    private String currentLogJSON;

    public static synchronized EvdanixFaceLogModel getLogModel() {
        if (logModel == null) {
            logModel = new EvdanixFaceLogModel();
        }
        return logModel;
    }

    public void setCurrentLogJSON(String code, String type, String info) {
        try {
            currentLogJSON = new JSONObject().put("code", code).put("type", type).put("info", info).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // Without setChanged, notifyObservers tells no one. Each observer gets the JSON string as
        // the update argument.
        setChanged();
        notifyObservers(currentLogJSON);
    }
}
