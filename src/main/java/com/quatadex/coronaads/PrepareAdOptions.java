package com.quatadex.coronaads;

// How CoronaAds.prepareAd lays out a placement's view: its slug, its position
// ("top", "bottom", "center" or "random"), its type ("BANNER_AD" or
// "INTERSTITIAL_AD") and whether it fills the screen.
public class PrepareAdOptions {
	private String placementId;
	private String adPosition;
	private String adType;
	private boolean isFullScreen;

	/**
	 * InitReady passes isFullScreen true exactly when adType is "INTERSTITIAL_AD".
	 */
	public PrepareAdOptions(String placementId, String adPosition, String adType, boolean isFullScreen) {
		this.placementId = placementId;
		this.adPosition = adPosition;
		this.adType = adType;
		this.isFullScreen = isFullScreen;
	}

	public String getPlacementId() {
		return placementId;
	}

	public String getAdPosition() {
		return adPosition;
	}

	public String getAdType() {
		return adType;
	}

	public boolean getIsFullScreen() {
		return isFullScreen;
	}
}
