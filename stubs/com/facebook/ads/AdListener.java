// Stand-in for the ad network SDK (com.facebook.ads): told whether an ad loaded.
package com.facebook.ads;

public interface AdListener {
	void onError(Ad ad, AdError error);

	void onAdLoaded(Ad ad);
}
