/*
 * Exercises each plug-in feature end to end through the Lua calls Host makes. These cover require,
 * init, show for house banners, a missing ad and network banners, and hide with no id. They also
 * check the device info header on beacons. Results are checked on the recorded events, on the
 * views in CoronaAds.adslist and FanManager, and on the beacons the ad API server receives.
 */
package com.quatadex.coronaads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.facebook.ads.AdView;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.naef.jnlua.LuaType;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

// Each thing the plug-in does, end to end through LuaLoader as the host calls it.
public class PluginTest extends Host {
	@Test
	public void requireRegistersInitShowAndHide() {
		start();
		L.getGlobal("plugin.coronaAds");
		for (String name : new String[] { "init", "show", "hide" }) {
			L.getField(-1, name);
			// The function name is the assertion message, so a failure names the missing field.
			assertEquals(name, LuaType.FUNCTION, L.type(-1));
			L.pop(1);
		}
	}

	@Test
	public void initReportsInitAndPreparesAViewPerPlacement() {
		started("demo-app-key");
		assertEquals("adsRequest", event("init", null).get("name"));
		// There is one view per placement of the demo key's response, and each is attached to the
		// first child of the content view.
		assertEquals(5, CoronaAds.adslist.size());
		assertSame(content(), CoronaAds.adslist.get("top-banner").getParent());
	}

	@Test
	public void showHouseBannerLoadsItsHtmlAndShowsCloseAfterTwoSeconds() {
		started("demo-app-key");
		call("show", "top-banner", true);
		Map<String, String> shown = await("shown", "top-banner");
		assertEquals("house-banner-1", shown.get("identifier"));
		assertEquals(Arrays.asList("request", "found", "shown"), phases("top-banner"));
		CoronaAdView view = CoronaAds.adslist.get("top-banner");
		assertEquals(View.VISIBLE, view.getVisibility());
		// The web view must have loaded the house banner's HTML as data, not as a URL.
		assertTrue(shadowOf(view.getAdWebView()).getLastLoadData().data.contains("House banner"));
		assertEquals(View.INVISIBLE, view.getAdCloseView().getVisibility());
		// The close button stays invisible until two seconds of looper time pass, because show was
		// called with true.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, view.getAdCloseView().getVisibility());
		for (String b : new String[] { "request", "found", "delivery" }) {
			// beacon waits for each beacon in turn and fails the test after ten seconds.
			beacon(b, "top-banner");
		}
	}

	@Test
	public void showWithNoAdFailsWithoutIdentifier() {
		started("demo-app-key");
		call("show", "no-ad");
		Map<String, String> failed = await("failed", "no-ad");
		// The listener stores only fields that are not null, so a missing key means the event had
		// no identifier.
		assertFalse(failed.containsKey("identifier"));
		assertEquals(Arrays.asList("request", "failed"), phases("no-ad"));
		beacon("not_found", "no-ad");
	}

	@Test
	public void showNetworkBannerAddsItToTheContent() {
		started("demo-app-key");
		call("show", "network-banner");
		Map<String, String> shown = await("shown", "network-banner");
		assertEquals("fan", shown.get("network"));
		assertEquals("1234567890_42", shown.get("identifier"));
		assertEquals("fan", event("found", "network-banner").get("network"));
		AdView banner = FanManager.getInstance().getBannerView("network-banner");
		// The network banner goes into the same container as the house views.
		assertSame(content(), banner.getParent());
		beacon("impression", "network-banner");
		beacon("delivery", "network-banner");
	}

	@Test
	public void hideWithNoIdClosesEverySlug() {
		started("demo-app-key");
		call("show", "top-banner");
		call("show", "network-banner");
		await("shown", "top-banner");
		await("shown", "network-banner");
		AdView banner = FanManager.getInstance().getBannerView("network-banner");
		call("hide");
		// Hide with no id reports closed for all five prepared slugs, including those never shown.
		runUntil(() -> events.stream().filter(e -> "closed".equals(e.get("phase"))).count() == 5);
		// The network banner must be detached from its parent, while the house banner is only set
		// to GONE.
		assertNull(banner.getParent());
		assertEquals(View.GONE, CoronaAds.adslist.get("top-banner").getVisibility());
	}

	@Test
	public void beaconsCarryTheDeviceInfoHeaderWithALocationUpdate() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		started("demo-app-key");
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(52.5);
		location.setLongitude(13.25);
		shadowOf(lm).simulateLocation(location);
		// Idling delivers the simulated location before show, so the request beacon's header
		// already carries it.
		shadowOf(Looper.getMainLooper()).idle();
		call("show", "no-ad");
		String header = beacon("request", "no-ad").deviceInfo;
		assertNotNull(header);
		// The header is split on ";" into key=value pairs, such as "lat=52.5". containsAll ignores
		// their order and any extra pairs.
		assertTrue(header, Arrays.asList(header.split(";")).containsAll(Arrays.asList("lat=52.5", "long=13.25",
				"app_bundle_id=" + app.getPackageName(),
				"android_advertising_id=" + AdvertisingIdClient.getAdvertisingIdInfo(app).getId())));
	}
}
