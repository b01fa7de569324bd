/*
 * Tests showing and closing through the Lua calls that Host makes. Each test inits with an app key
 * that picks the init response the server gives. As the test names show, that response decides
 * whether the network is tried first or last. Each test then shows a slug and checks the phases
 * the listener recorded, the view state, or the dialog.
 */
package com.quatadex.coronaads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ansca.corona.CoronaActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

// The rules of showing and closing in CoronaAds and AdLoader: the network order and the close button.
public class CoronaAdsTest extends Host {
	@Test
	public void networkFirstFallsBackToTheHouseAdWhenTheNetworkRefuses() {
		started("demo-app-key");
		call("show", "network-refused");
		// With the network first, a refused network still ends with the house ad's identifier in
		// the shown event.
		assertEquals("house-fallback-1", await("shown", "network-refused").get("identifier"));
		// phases lists that slug's events in the order they came, so no failed phase was reported
		// for the refusal.
		assertEquals(Arrays.asList("request", "found", "shown"), phases("network-refused"));
	}

	@Test
	public void networkLastShowsTheNetworkInterstitialAfterAHouseMissAndReportsItsClose() {
		started("network-last-key");
		call("show", "network-inter");
		assertEquals("1234567890_43", await("shown", "network-inter").get("identifier"));
		// The network interstitial appears as a dialog, and dismissing it must lead to a closed
		// event for the slug.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.dismiss();
		await("closed", "network-inter");
		assertEquals(Arrays.asList("request", "found", "shown", "closed"), phases("network-inter"));
	}

	@Test
	public void networkLastTriesTheNetworkAfterARefusedAnswerAndFailsASlugWithoutANetworkAd() {
		started("network-last-key");
		call("show", "network-paused");
		assertEquals("1234567890_44", await("shown", "network-paused").get("identifier"));
		// This slug has no network ad, so it fails after the request, with no found phase.
		call("show", "last-no-ad");
		await("failed", "last-no-ad");
		assertEquals(Arrays.asList("request", "failed"), phases("last-no-ad"));
	}

	@Test
	public void bottomBannerInARelativeLayoutIsAlignedToTheBottom() {
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		CoronaActivity activity = start();
		// The content is a RelativeLayout before init, so the views prepared at init get
		// RelativeLayout params with alignment rules.
		activity.setContentView(new RelativeLayout(activity));
		call("init", "demo-app-key", listener);
		await("init", null);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) CoronaAds.adslist.get("no-ad").getLayoutParams();
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
	}

	@Test
	public void houseInterstitialFillsTheScreenAndGetsNoCloseButtonUnlessAsked() {
		started("demo-app-key");
		call("show", "interstitial");
		await("shown", "interstitial");
		CoronaAdView view = CoronaAds.adslist.get("interstitial");
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getAdWebView().getLayoutParams().height);
		// Three seconds is past the two-second delay that shows the close button on a banner shown
		// with true, but this show passed no second argument.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.INVISIBLE, view.getAdCloseView().getVisibility());
	}

	@Test
	public void tappingTheVisibleCloseButtonClosesTheAd() {
		started("demo-app-key");
		call("show", "top-banner", true);
		await("shown", "top-banner");
		CoronaAdView view = CoronaAds.adslist.get("top-banner");
		// This first tap comes before the button appears at two seconds and closes nothing. After
		// the looper moves on two seconds, the second tap closes the view.
		view.getAdCloseView().performClick();
		assertEquals(View.VISIBLE, view.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		view.getAdCloseView().performClick();
		await("closed", "top-banner");
		assertEquals(View.GONE, view.getVisibility());
	}
}
