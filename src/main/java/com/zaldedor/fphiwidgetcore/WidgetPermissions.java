package com.zaldedor.fphiwidgetcore;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class WidgetPermissions {

    /**
     * Requests the camera permission for the given activity
     *
     * @param activity The activity
     */
    public static void CheckPermissionsActivity(Activity activity) {

        // requestPermissions exists only from API 23 (M). On older versions permissions are
        // granted at install time, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<String>();

            permissionsList.add(Manifest.permission.CAMERA);

            final int REQUEST = 2000;

            String[] requestPerm = permissionsList.toArray(new String[permissionsList.size()]);
            // The outcome arrives in the activity's onRequestPermissionsResult with request code
            // 2000.
            activity.requestPermissions(requestPerm, REQUEST);
        }
    }

    /**
     * Check camera permission
     *
     * @return True if the camera permission is declared by the application
     */
    public static boolean checkCameraPermission(Context context) {

        boolean resultCamera = hasPermission(context, Manifest.permission.CAMERA);

        if (!resultCamera) return false;

        return true;
    }

    /**
     * Check for an specific permission
     *
     * @param context The context
     * @param p       The permission as string
     * @return true if the permission is among the permissions requested in the package
     */
    public static boolean hasPermission(Context context, String p) {
        try {
            // requestedPermissions lists what the manifest declares, not what the user has
            // granted. Any failure here is logged and yields false.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = info.requestedPermissions;

            // requestedPermissions is null when the manifest declares no permissions.
            if (permissions != null) {
                for (String permission : permissions) {
                    if (permission.equals(p)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Sets the activity result from the permission request outcome and finishes the activity
     *
     * @param requestCode  The request code looking for permission
     * @param permissions  The permissions found
     * @param grantResults The values of permissions found
     */
    public static void onRequestPermissionsResultMod(Activity activity, int requestCode, String permissions[], int[] grantResults) {
        // If the arrays are empty, as when the request is interrupted, no result is set and the
        // activity stays open. grantResults must be at least as long as permissions.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                Intent resultIntent = new Intent();
                // The enum is stored as a Serializable extra under the key "permission".
                resultIntent.putExtra("permission", PermissionResultType.Camera_Denied);
                activity.setResult(Activity.RESULT_CANCELED, resultIntent);
                activity.finish();
            } else {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("permission", PermissionResultType.Granted);
                activity.setResult(Activity.RESULT_OK, resultIntent);
                activity.finish();
            }
        }
    }


    /**
     * Requests the camera permission for the given activity
     *
     * @param context Activity context
     */
    public static void CheckPermissions(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<String>();

            permissionsList.add(Manifest.permission.CAMERA);

            final int REQUEST = 2000;

            // The cast below throws ClassCastException unless context is an Activity.
            String[] requestPerm = permissionsList.toArray(new String[permissionsList.size()]);
            ((Activity) context).requestPermissions(requestPerm, REQUEST);
        }
    }

    /**
     * Enum permission Type
     */
    public enum PermissionResultType {
        Granted(0),
        Camera_Denied(1),
        Settings_Denied(2);

        private int _value;

        PermissionResultType(int value) {
            this._value = value;
        }

        public static int getValue(PermissionResultType enu) {
            return enu._value;
        }

        /**
         * Returns null for a value with no constant, e.g. getEnum(3).
         */
        public static PermissionResultType getEnum(int value) {
            for (PermissionResultType v : values())
                if (v.getValue(v) == value) return v;
            return null;
        }
    }
}
