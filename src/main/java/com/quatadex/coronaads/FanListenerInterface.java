package com.quatadex.coronaads;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;

// The ad network's callbacks, as FanManager forwards them.
interface FanListenerInterface {
	public void onClosed(Ad ad);

	public void onLoad(Ad ad);

	/**
	 * The placement is found from ad through FanManager.findPlacementByAd.
	 */
	public void onError(Ad ad, AdError cause);

	public void onImpression(Ad ad);
}
