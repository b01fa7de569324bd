/*
 * Keeps one shared instance, created on first use, with the network's enabled flag and order from
 * the init response and the banner and interstitial saved for each placement slug. It is
 * registered as the listener of those ads and forwards each load, error, impression and dismiss to
 * the FanListenerInterface. That listener can then map the Ad back to its slug with
 * findPlacementByAd. setListener must come before any ad callback, because the forwarding methods
 * call the listener without checking it.
 */
package com.quatadex.coronaads;

import android.util.Log;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.facebook.ads.ImpressionListener;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// The ad network's state: its settings from the init response and the banner
// and interstitial shown per slug. It listens to those ads and forwards their
// callbacks to the FanListenerInterface set by CoronaAds.
class FanManager implements InterstitialAdListener, ImpressionListener {
	private static FanManager instance = null;
	private static final String LOG_IDENT = "FanManager";

	private boolean fanEnabled = false;
	private String fanOrder = "";
	private FanListenerInterface listener = null;
	private HashMap<String, AdView> banners = new HashMap<String, AdView>();
	private HashMap<String, InterstitialAd> inters = new HashMap<String, InterstitialAd>();

	public static FanManager getInstance() {
		if (instance == null) {
			instance = new FanManager();
		}
		return instance;
	}

	// Takes the "fan" object of the init response: enabled and order ("first" or "last").
	public void setSettings(JSONObject fan) {
		// A missing "fan" object, or one without "enabled", leaves the network disabled.
		fanEnabled = fan != null && fan.optBoolean("enabled");
		// The order is empty when the "fan" object or its "order" key is missing, and then
		// isFanFirst and isFanLast both return false.
		fanOrder = fan == null ? "" : fan.optString("order");
	}

	public boolean isFanEnabled() {
		return fanEnabled;
	}

	public boolean isFanFirst() {
		return fanOrder.equals("first");
	}

	public boolean isFanLast() {
		return fanOrder.equals("last");
	}

	public void setListener(FanListenerInterface l) {
		listener = l;
	}

	public void saveBannerView(String placementId, AdView view) {
		banners.put(placementId, view);
	}

	public AdView getBannerView(String placementId) {
		return banners.get(placementId);
	}

	public void destroyBannerView(String placementId) {
		// Removing the entry first means a second call for the same slug finds nothing and does
		// nothing.
		AdView view = banners.remove(placementId);
		if (view != null) {
			// The view is detached from its parent before destroy, so the layout no longer holds
			// the destroyed view.
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			view.destroy();
		}
	}

	public void saveInterstitialView(String placementId, InterstitialAd inter) {
		inters.put(placementId, inter);
	}

	public InterstitialAd getInterView(String placementId) {
		return inters.get(placementId);
	}

	public void destroyInterView(String placementId) {
		InterstitialAd inter = inters.remove(placementId);
		if (inter != null) {
			inter.destroy();
		}
	}

	/**
	 * Matches by reference, checking banners before interstitials. It returns null once the ad is
	 * destroyed, because that also removes it from its map.
	 */
	public String findPlacementByAd(Ad ad) {
		for (Map.Entry<String, AdView> e : banners.entrySet()) {
			if (e.getValue() == ad) {
				return e.getKey();
			}
		}
		for (Map.Entry<String, InterstitialAd> e : inters.entrySet()) {
			if (e.getValue() == ad) {
				return e.getKey();
			}
		}
		return null;
	}

	@Override
	public void onAdLoaded(Ad ad) {
		listener.onLoad(ad);
	}

	@Override
	public void onError(Ad ad, AdError error) {
		Log.w(LOG_IDENT, "network error: " + error.getErrorMessage());
		listener.onError(ad, error);
	}

	@Override
	public void onLoggingImpression(Ad ad) {
		listener.onImpression(ad);
	}

	@Override
	public void onInterstitialDismissed(Ad ad) {
		listener.onClosed(ad);
	}
}
