// Stand-in for the host runtime's permissions (com.ansca.corona.permissions): a permission's state
// from the app's manifest and the user's grants, the request through the host activity, and the
// alert for a permission missing from the manifest.
package com.ansca.corona.permissions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;

import java.util.Arrays;

public class PermissionsServices {
	private final Context context;

	public PermissionsServices(Context context) {
		this.context = context;
	}

	public PermissionState getPermissionStateFor(String permission) {
		String[] requested = null;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS);
			requested = info.requestedPermissions;
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (requested == null || !Arrays.asList(requested).contains(permission)) {
			return PermissionState.MISSING;
		}
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
				? PermissionState.GRANTED : PermissionState.DENIED;
	}

	// True once the user was asked and refused with "don't ask again": the system then no longer
	// wants a rationale shown.
	public boolean shouldNeverAskAgain(String permission) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		return asked().getBoolean(permission, false) && getPermissionStateFor(permission) == PermissionState.DENIED
				&& activity != null && !activity.shouldShowRequestPermissionRationale(permission);
	}

	public void requestPermissions(PermissionsSettings settings, CoronaActivity.OnRequestPermissionsResultHandler handler) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		int requestCode = activity.registerRequestPermissionsResultHandler(handler, settings);
		asked().edit().putBoolean(settings.getPermission(), true).apply();
		activity.requestPermissions(new String[] { settings.getPermission() }, requestCode);
	}

	public void showPermissionMissingFromManifestAlert(String permission, String message) {
		new AlertDialog.Builder(CoronaEnvironment.getCoronaActivity())
				.setTitle(permission + " is missing from the manifest")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	private SharedPreferences asked() {
		return context.getSharedPreferences("corona_permissions_asked", Context.MODE_PRIVATE);
	}
}
