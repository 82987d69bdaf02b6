/*
 * Converts between Base64 text and images. Decoding strips a PNG or JPEG data-URI prefix and turns
 * the bytes into a Bitmap. Encoding produces single-line Base64 with no line wrapping.
 */
package com.evdanix.flutter.plugin.evdanix_face_plugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class EvdanixFaceImageUtils {

    public static Bitmap toBitmap(String base64){
        try {
            final String pngPrefix = "data:image/png;base64,";
            final String jpegPrefix = "data:image/jpeg;base64,";
            // replace removes the prefix wherever it occurs, not only at the start.
            base64 = base64.replace(pngPrefix, ""); // Remove data:image/png;base64 element, if you have it
            base64 = base64.replace(jpegPrefix, ""); // Remove data:image/jpeg;base64 element, if you have it
            byte[] decodedBytes = Base64.decode(base64, Base64.NO_WRAP);
            // BitmapFactory returns null rather than throwing when the bytes are not a decodable
            // image.
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        }catch (Exception ex){
            throw ex;
        }
    }


    public static String toBase64( byte[] bytes){
        try {
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        }catch (Exception ex){
            throw ex;
        }
    }
}
