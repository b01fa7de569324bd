// Stand-in for the host runtime (com.ansca.corona): the host's activity. Its content view holds one
// FrameLayout, where the host draws and the ad views go, and it hands the user's answer to a
// permission request to the handler registered for that request.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.ansca.corona.permissions.PermissionsSettings;

import java.util.HashMap;
import java.util.Map;

public class CoronaActivity extends Activity {
	public interface OnRequestPermissionsResultHandler {
		void onHandleRequestPermissionsResult(CoronaActivity activity, int requestCode, String[] permissions,
				int[] grantResults);
	}

	private final HashMap<Integer, OnRequestPermissionsResultHandler> handlers = new HashMap<Integer, OnRequestPermissionsResultHandler>();
	private final HashMap<OnRequestPermissionsResultHandler, PermissionsSettings> settings = new HashMap<OnRequestPermissionsResultHandler, PermissionsSettings>();
	private int nextRequestCode = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new FrameLayout(this));
		CoronaEnvironment.setCoronaActivity(this);
	}

	@Override
	protected void onDestroy() {
		if (CoronaEnvironment.getCoronaActivity() == this) {
			CoronaEnvironment.setCoronaActivity(null);
		}
		super.onDestroy();
	}

	// Returns the request code under which the handler gets the answer.
	public int registerRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler,
			PermissionsSettings permissionsSettings) {
		int requestCode = nextRequestCode++;
		handlers.put(requestCode, handler);
		settings.put(handler, permissionsSettings);
		return requestCode;
	}

	// Returns the settings the handler was registered with, or null.
	public PermissionsSettings unregisterRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler) {
		handlers.values().remove(handler);
		return settings.remove(handler);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		OnRequestPermissionsResultHandler handler = handlers.get(requestCode);
		if (handler != null) {
			handler.onHandleRequestPermissionsResult(this, requestCode, permissions, grantResults);
		}
	}
}
