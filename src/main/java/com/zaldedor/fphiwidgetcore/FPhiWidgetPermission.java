/*
 * Activity that receives permission and settings results, passes them to WidgetPermissions, and
 * then finishes with a result Intent carrying a PermissionResultType under "permission".
 */
package com.zaldedor.fphiwidgetcore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

public class FPhiWidgetPermission extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only request code 2000 goes to WidgetPermissions. Either way the activity then returns
		// Granted with RESULT_OK and finishes.
		if (requestCode == 2000) {
			WidgetPermissions.onRequestPermissionsResultMod(this, requestCode, permissions, grantResults);
		}
		else{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		Intent result = new Intent();
		result.putExtra("permission", WidgetPermissions.PermissionResultType.Granted);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handle permission settings
		if (requestCode != -1 && Settings.System.canWrite(this)) {
			// When the app can write system settings on return, the checks are run again and the
			// activity stays open. Otherwise it returns Settings_Denied with RESULT_CANCELED.
			WidgetPermissions.CheckPermissions(this);
		}
		else {
			Intent result = new Intent();
			result.putExtra("permission", WidgetPermissions.PermissionResultType.Settings_Denied);
			setResult(RESULT_CANCELED, result);
			finish();
		}
	}

}
