/*
 * Asks for the camera and related runtime permissions, checks whether the app may write system
 * settings, and reports the outcome to the calling activity as a result intent. Each result
 * carries a PermissionResultType under the "permission" extra, and the activity is finished once a
 * result is set. CheckWriteSettings is the entry point: it opens the system write-settings screen
 * with request code 1 or requests permissions with code 2000. The host activity's permission
 * callback then passes the grant arrays to onRequestPermissionsResultMod.
 */
package com.zaldedor.fphiselphidwidgetcore;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class WidgetPermissions {

    public enum PermissionResultType
    {
        Granted(0),
        Camera_Denied(1),
        Settings_Denied(2);

        /**
         * Integer code paired with each constant, so a result can travel as a plain int and be
         * mapped back through getEnum.
         */
        private int _value;

        PermissionResultType(int Value) {
            this._value = Value;
        }

        public static int getValue(PermissionResultType evt) {
            return evt._value;
        }

        /**
         * Linear search over the constants; an unmatched code such as 3 returns null, so callers
         * must check before using the result.
         */
        public static PermissionResultType getEnum(int value) {

            PermissionResultType[] pt = PermissionResultType.values();
            for (int i = 0; i < pt.length; i++) {
                if (pt[i]._value == value)
                    return pt[i];
            }

            return null;
        }
    }

    public static void CheckPermissionsActivity(Activity activity){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            List<String> permissionsNeeded = new ArrayList<String>();
            permissionsNeeded.add(Manifest.permission.CAMERA);
            // Uses request code 2000, the same code as CheckPermissions, so both requests arrive
            // through the same permission callback.
            activity.requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 2000);
        }
    }

    public static void CheckWriteSettings(Activity activity){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Writing settings is a special access on Android 6 and later, granted in a system
            // screen rather than by a runtime request, so runtime permissions are only requested
            // once it is already allowed.
            if (Settings.System.canWrite(activity)) {
                CheckPermissions(activity);
            } else {
                WidgetPermissions.launchWriteSettingsPermission(activity);
            }
        }else {
            // Below Android 6, install-time permissions apply, so the activity finishes with
            // RESULT_OK and Granted without asking anything.
            Intent intent=new Intent();
            intent.putExtra("permission", PermissionResultType.Granted);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();

        }
    }

    @TargetApi(23)
    public static boolean checkWriteSettingsPermission(Context context) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return Settings.System.canWrite(context);
        }else{
            // Before Android 6, the grant comes from the install-time permission check rather than
            // Settings.System.canWrite.
            return ((context.checkCallingOrSelfPermission(Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED));
        }
    }

    public static boolean checkCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tells whether the manifest declares the permission, not whether it is granted. Any lookup
     * failure is printed and yields false.
     */
    public static boolean hasPermission(Context context, String permission){

        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) {
                    if (p.equals(permission)) {
                        return true;
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }


    public static void launchWriteSettingsPermission(Activity activity){

        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        try
        {
            // Request code 1 delivers the user's return from the settings screen to the activity's
            // result callback. A failure to start the screen is swallowed, so nothing visible
            // happens.
            activity.startActivityForResult(intent, 1);
        }
        catch (Exception e){}

    }

    public static void onRequestPermissionsResultMod(Activity activity, int requestCode, String permissions[], int[] grantResults) {

        // Stops at the first denied entry and reports it as RESULT_CANCELED. Empty arrays set no
        // result and leave the activity open.
        for (int i=0; i<permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {//Denied
                PermissionResultType result = PermissionResultType.Camera_Denied;
                // Any denial other than WRITE_SETTINGS is reported as Camera_Denied. For example,
                // a denied WRITE_EXTERNAL_STORAGE also yields Camera_Denied.
                if (permissions[i].equalsIgnoreCase(Manifest.permission.WRITE_SETTINGS)) {//Write Settings denied
                    result = PermissionResultType.Settings_Denied;
                }

                Intent intent=new Intent();
                intent.putExtra("permission", result);
                activity.setResult(Activity.RESULT_CANCELED, intent);
                activity.finish();
                return;

            } else {//Granted

                Intent intent=new Intent();
                intent.putExtra("permission", PermissionResultType.Granted);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        }

    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException. One request with code
     * 2000 asks for the camera and, when storage is not yet granted, for storage too: a second
     * request while the first is pending would only get empty results.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void CheckPermissions(Context context){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            List<String> permissionsNeeded = new ArrayList<String>();
            permissionsNeeded.add(Manifest.permission.CAMERA);
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            ((Activity)context).requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 2000);
        }

    }




}
