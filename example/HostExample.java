// The host's part, and no more, as a host app with a Lua main script would play it: it starts the ad
// API stand-in, creates the activity and the runtime, then runs
//   local coronaAds = require "plugin.coronaAds"
//   coronaAds.init("demo-app-key", listener)
// whose listener prints each event and, on "init", shows four placements; once their events have
// come, it calls coronaAds.hide(). Run it with: mvn -q test -Dtest=HostExample
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import adapi.AdApiServer;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaRuntime;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import plugin.coronaAds.LuaLoader;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
	private static final String[] SHOWN = { "top-banner", "interstitial", "no-ad", "network-banner" };

	@Test
	public void main() throws Exception {
		AdApiServer api = new AdApiServer();
		// The SDK takes the ad API's address from this property, so it is set before the runtime
		// or the plug-in loads.
		System.setProperty("coronaads.api.base", api.baseUrl());
		// With location granted, init goes ahead at once; without it, init waits for the user's
		// answer to a permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Robolectric.buildActivity(CoronaActivity.class).setup();
		final LuaState L = new LuaState();
		CoronaRuntime runtime = new CoronaRuntime(L);
		runtime.load();

		// local coronaAds = require "plugin.coronaAds"
		L.pushJavaFunction(new LuaLoader());
		L.pushString("plugin.coronaAds");
		// One argument, the module name; one result, the module table, which stays on the stack.
		L.call(1, 1);

		final List<String> events = new ArrayList<String>();
		JavaFunction listener = new JavaFunction() {
			public int invoke(LuaState L) {
				StringBuilder line = new StringBuilder("event:");
				for (String key : new String[] { "phase", "placementId", "network", "identifier" }) {
					// The event table is the listener's first argument.
					L.getField(1, key);
					if (L.toString(-1) != null) {
						line.append(' ').append(key).append('=').append(L.toString(-1));
					}
					L.pop(1);
				}
				System.out.println(line);
				events.add(line.toString());
				if (line.toString().contains("phase=init")) {
					// The true asks for a close button on this banner; the other placements are
					// shown without one.
					call(L, "show", "top-banner", true);
					for (int i = 1; i < SHOWN.length; i++) {
						call(L, "show", SHOWN[i]);
					}
				}
				return 0;
			}
		};
		call(L, "init", "demo-app-key", listener);

		// request and an answer for each placement, and shown for those found
		runUntil(events, 1 + 4 * 2 + 3);
		call(L, "hide");
		// hide closes every prepared slug, five in all, so 12 + 5 = 17.
		runUntil(events, 1 + 4 * 2 + 3 + 5);

		System.out.println("beacons the ad API received:");
		for (AdApiServer.Beacon b : api.beacons) {
			System.out.println("  " + b);
		}
		runtime.exit();
		api.stop();
	}

	// coronaAds.<name>(args...)
	private static void call(LuaState L, String name, Object... args) {
		L.getGlobal("plugin.coronaAds");
		L.getField(-1, name);
		for (Object a : args) {
			if (a instanceof String) {
				L.pushString((String) a);
			} else if (a instanceof Boolean) {
				L.pushBoolean((Boolean) a);
			} else {
				L.pushJavaFunction((JavaFunction) a);
			}
		}
		L.call(args.length, 0);
		// Pops the module table that getGlobal left under the function.
		L.pop(1);
	}

	// Runs the main looper until that many events have come, for 30 s at most.
	private static void runUntil(List<String> events, int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (events.size() < count && System.currentTimeMillis() < end) {
			// idleFor moves the looper clock 50 ms so delayed tasks run; the sleep gives
			// background requests real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}
}
