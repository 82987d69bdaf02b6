package com.zaldedor.fphiselphidwidgetcore;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Activity que gestiona la petición de permisos de Android y devuelve el resultado
 * en el extra "permission" del Intent de respuesta.
 *
 */
public class FPhiWidgetPermission extends Activity {

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Procesa la respuesta de la petición de permisos y finaliza devolviendo
   * WidgetPermissions.PermissionResultType.Granted en el extra "permission".
   *
   */

  @SuppressWarnings("unused")
  @TargetApi(23)
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 225 and 2000 are handed to WidgetPermissions. Any other code goes to the
    // default handler.
    switch (requestCode) {
      case 225:
      case 2000:
        WidgetPermissions.onRequestPermissionsResultMod(this, requestCode, permissions, grantResults);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Whatever the request code or grant results, the activity finishes with RESULT_OK and Granted
    // in the "permission" extra.
    Intent returnIntent = new Intent();
    returnIntent.putExtra("permission", WidgetPermissions.PermissionResultType.Granted);
    setResult(Activity.RESULT_OK, returnIntent);
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Settings.System.canWrite needs API 23. When requestCode is not -1 and write access is held,
    // the permission check restarts. Otherwise the activity ends with Settings_Denied and
    // RESULT_CANCELED.
    if(requestCode != -1 && Settings.System.canWrite(this)) {
      WidgetPermissions.CheckPermissions(this);
    } else {
      WidgetPermissions.PermissionResultType permissionStatus = WidgetPermissions.PermissionResultType.Settings_Denied;
      Intent returnIntent = new Intent();
      returnIntent.putExtra("permission", permissionStatus);
      setResult(Activity.RESULT_CANCELED, returnIntent);
      finish();
    }
  }

}
