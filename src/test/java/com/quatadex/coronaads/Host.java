package com.quatadex.coronaads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;

import adapi.AdApiServer;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaRuntime;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import plugin.coronaAds.LuaLoader;

// Plays the host for the tests: the ad API stand-in, the activity, the runtime and a Lua listener
// that records each event's fields.
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
	// One server per sandbox, as Constants reads its address once per sandbox.
	static AdApiServer api;

	Application app;
	ActivityController<CoronaActivity> controller;
	LuaState L;
	CoronaRuntime runtime;
	/**
	 * Copy-on-write lets event() and phases() iterate while the listener appends.
	 */
	final List<Map<String, String>> events = new CopyOnWriteArrayList<Map<String, String>>();
	final JavaFunction listener = new JavaFunction() {
		public int invoke(LuaState L) {
			Map<String, String> event = new HashMap<String, String>();
			for (String key : new String[] { "name", "phase", "placementId", "network", "identifier" }) {
				// The event is the last argument; reading it from the top finds it however many
				// arguments come before it.
				L.getField(L.getTop(), key);
				if (L.toString(-1) != null) {
					event.put(key, L.toString(-1));
				}
				L.pop(1);
			}
			events.add(event);
			return 0;
		}
	};

	@Before
	public void startHost() throws Exception {
		// The server is made once and kept for every test; only its beacons are reset.
		if (api == null) {
			api = new AdApiServer();
			System.setProperty("coronaads.api.base", api.baseUrl());
		}
		api.beacons.clear();
		// The SDK's process-wide state, as a new process would have it.
		setStatic(DeviceInfo.class, "instance", null);
		// Cleared so that init runs again in each test.
		setStatic(LuaLoader.class, "hasInitialized", false);
		// Views prepared by an earlier test would otherwise be found by slug.
		CoronaAds.adslist.clear();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopHost() {
		if (runtime != null) {
			runtime.exit();
		}
		if (controller != null) {
			controller.destroy();
		}
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	// Creates the activity and the runtime, and runs: coronaAds = require "plugin.coronaAds"
	CoronaActivity start() {
		controller = Robolectric.buildActivity(CoronaActivity.class).setup();
		L = new LuaState();
		runtime = new CoronaRuntime(L);
		runtime.load();
		L.pushJavaFunction(new LuaLoader());
		L.pushString("plugin.coronaAds");
		L.call(1, 1);
		// The module stays reachable through the global that call() reads.
		L.pop(1);
		return controller.get();
	}

	// Starts the host with location granted, inits with appKey and waits for the init event.
	CoronaActivity started(String appKey) {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		CoronaActivity activity = start();
		call("init", appKey, listener);
		await("init", null);
		return activity;
	}

	// coronaAds.<name>(args...); a Map argument is pushed as a table of functions.
	void call(String name, Object... args) {
		L.getGlobal("plugin.coronaAds");
		// An unknown name gives nil, and L.call then raises a Lua error.
		L.getField(-1, name);
		for (Object a : args) {
			if (a instanceof String) {
				L.pushString((String) a);
			} else if (a instanceof Boolean) {
				L.pushBoolean((Boolean) a);
			} else if (a instanceof Map) {
				L.newTable();
				for (Map.Entry<?, ?> e : ((Map<?, ?>) a).entrySet()) {
					L.pushJavaFunction((JavaFunction) e.getValue());
					L.setField(-2, (String) e.getKey());
				}
			} else {
				L.pushJavaFunction((JavaFunction) a);
			}
		}
		// The finally pops the module table even when the call raises, so the stack stays balanced
		// for later calls.
		try {
			L.call(args.length, 0);
		} finally {
			L.pop(1);
		}
	}

	// Runs the main looper, without moving its clock, until done (10 s at most).
	static void runUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// idle runs only tasks already due and leaves the clock alone, so delayed tasks wait
			// until a test moves it.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// Gives the background requests real time to answer.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	// Runs the main looper for a while, for what must not happen.
	static void runFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		// Meanwhile the looper keeps idling, so an event that should not come has the chance to
		// appear.
		runUntil(() -> System.currentTimeMillis() > end);
	}

	Map<String, String> event(String phase, String placementId) {
		for (Map<String, String> e : events) {
			// A null placementId matches any placement; the first match in arrival order is
			// returned.
			if (phase.equals(e.get("phase")) && (placementId == null || placementId.equals(e.get("placementId")))) {
				return e;
			}
		}
		return null;
	}

	Map<String, String> await(String phase, String placementId) {
		runUntil(() -> event(phase, placementId) != null);
		return event(phase, placementId);
	}

	AdApiServer.Beacon beacon(String event, String placementId) {
		runUntil(() -> find(event, placementId) != null);
		return find(event, placementId);
	}

	private static AdApiServer.Beacon find(String event, String placementId) {
		for (AdApiServer.Beacon b : api.beacons) {
			if (b.event.equals(event) && b.placement.equals(placementId)) {
				return b;
			}
		}
		return null;
	}

	List<String> phases(String placementId) {
		List<String> list = new ArrayList<String>();
		for (Map<String, String> e : events) {
			if (placementId.equals(e.get("placementId"))) {
				list.add(e.get("phase"));
			}
		}
		return list;
	}

	// The first child of the content view, where the ad views go.
	ViewGroup content() {
		// Null when the content has no child.
		return (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
	}
}
