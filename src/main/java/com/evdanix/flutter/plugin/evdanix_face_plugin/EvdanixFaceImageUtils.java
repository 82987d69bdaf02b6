package com.evdanix.flutter.plugin.evdanix_face_plugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class EvdanixFaceImageUtils {

    public static Bitmap toBitmap(String s){
        try {
            final String pur = "data:image/png;base64,";
            final String pur2 = "data:image/jpeg;base64,";
            // Only PNG and JPEG data-URL prefixes are removed; any other prefix reaches the
            // decoder.
            s = s.replace(pur, ""); // Remove data:image/png;base64 element, if you have it
            s = s.replace(pur2, ""); // Remove data:image/jpeg;base64 element, if you have it
            byte[] decodedBytes = Base64.decode(s, Base64.NO_WRAP);
            // Returns null when the bytes are not a decodable image.
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            return bitmap;
        }catch (Exception ex){
            throw ex;
        }
    }


    public static String toBase64( byte[] bytes){
        try {
            // NO_WRAP keeps the output on one line without line breaks.
            String b64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            return b64;
        }catch (Exception ex){
            throw ex;
        }
    }
}
