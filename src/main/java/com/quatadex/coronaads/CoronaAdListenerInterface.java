package com.quatadex.coronaads;

// The SDK's events, as CoronaAds, AdLoader and CoronaAdView report them.
public interface CoronaAdListenerInterface {
	/**
	 * The init event carries no placement, identifier or provider.
	 */
	public void onInit(AdEventResponse event);

	public void onAdStart(AdEventResponse event);

	public void onAdFound(AdEventResponse event);

	public void onAdNotFound(AdEventResponse event);

	public void onAdLoaded(AdEventResponse event);

	public void onAdClosed(AdEventResponse event);
}
