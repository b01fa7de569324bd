/*
 * Tests the gates in init and show through the Lua calls Host makes: the location permission
 * request and its answer, the "already asked" preference, the manifest check, argument types, show
 * before init, an unknown key and a table listener. Each test then checks for events, dialogs or
 * beacons.
 */
package com.quatadex.coronaads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import plugin.coronaAds.LuaLoader;

// The rules of init and show in LuaLoader: the location permission gate and the checked mistakes.
public class LuaLoaderTest extends Host {
	@Test
	public void deniedLocationAsksTheUserAndInitsAfterTheAnswer() {
		// No permission is granted here, so init must ask for fine location before it does
		// anything else.
		CoronaActivity activity = start();
		call("init", "demo-app-key", listener);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, request.requestedPermissions);
		// For 300 ms of looper runs no event comes, because init waits for the user's answer.
		runFor(300);
		assertTrue(events.isEmpty());
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		await("init", null);
	}

	@Test
	public void deniedForGoodStillInitsWithoutAsking() {
		// Recording the permission as already asked makes init go ahead without a new request.
		app.getSharedPreferences("corona_permissions_asked", Context.MODE_PRIVATE).edit()
				.putBoolean(Manifest.permission.ACCESS_FINE_LOCATION, true).commit();
		CoronaActivity activity = start();
		call("init", "demo-app-key", listener);
		await("init", null);
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void locationUpdatesStopWhileTheRuntimeIsSuspended() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		started("demo-app-key");
		// Suspending must remove the network provider's location request, and resuming must
		// register exactly one again.
		runtime.suspend();
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
		runtime.resume();
		assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
	}

	@Test
	public void locationMissingFromTheManifestAlertsAndDoesNotInit() {
		// The manifest here requests only INTERNET, so init must show the alert and prepare no
		// views.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
				new String[] { Manifest.permission.INTERNET };
		start();
		call("init", "demo-app-key", listener);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		assertEquals("CoronaAds Plugin requires access to the device's location!", shadowOf(alert).getMessage());
		runFor(500);
		assertTrue(events.isEmpty());
		assertTrue(CoronaAds.adslist.isEmpty());
	}

	@Test
	public void nonStringAppKeyOrPlacementIdRaisesAnError() {
		started("demo-app-key");
		// Both calls come after a successful init, so the error is the type check on the key and
		// the placement id.
		assertThrows(IllegalArgumentException.class, () -> call("init", true, listener));
		assertThrows(IllegalArgumentException.class, () -> call("show", true));
	}

	@Test
	public void showBeforeInitSendsNothing() {
		start();
		// Before init, show must neither report an event nor send a beacon.
		call("show", "top-banner");
		runFor(300);
		assertTrue(events.isEmpty());
		assertTrue(api.beacons.isEmpty());
	}

	@Test
	public void unknownAppKeyGivesNoInitEvent() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		start();
		// InitReady sends no event unless the answer has a "success" status and a data object.
		call("init", "unknown-key", listener);
		runFor(500);
		assertTrue(events.isEmpty());
	}

	@Test
	public void withoutAnActivityInitDoesNothingNotEvenCheckTheKey() {
		// A bare LuaState, with no runtime and no activity. The non-string key then returns
		// without an error, so the activity is checked before the key.
		L = new LuaState();
		L.pushJavaFunction(new LuaLoader());
		L.pushString("plugin.coronaAds");
		L.call(1, 1);
		call("init", true, listener);
	}

	@Test
	public void aTableListenerIsCalledThroughItsEventField() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		start();
		// The map becomes a Lua table whose "adsRequest" field holds the listener. The init event
		// must reach it through that field.
		call("init", "demo-app-key", Collections.<String, JavaFunction>singletonMap("adsRequest", listener));
		await("init", null);
	}
}
