package com.quatadex.coronaads;

// What an ad event tells its listener: the placement slug, the network's
// identifier of the ad and the provider that served it.
public class AdEventResponse {
	private String placement;
	private String networkIdent;
	private String provider;

	/**
	 * Each setter returns this, so an event is built in one chained expression.
	 */
	public AdEventResponse setPlacement(String placementId) {
		placement = placementId;
		return this;
	}

	public AdEventResponse setNetworkIdent(String ident) {
		networkIdent = ident;
		return this;
	}

	public AdEventResponse setProvider(String name) {
		provider = name;
		return this;
	}

	/**
	 * Any getter gives null for a field that was never set, as in the init event.
	 */
	public String getPlacement() {
		return placement;
	}

	public String getNetworkIdent() {
		return networkIdent;
	}

	public String getProvider() {
		return provider;
	}
}
