// Stand-in for the ad network SDK (com.facebook.ads): also told when the user closes an interstitial.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
	void onInterstitialDismissed(Ad ad);
}
