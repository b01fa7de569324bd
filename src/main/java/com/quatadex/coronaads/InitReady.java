package com.quatadex.coronaads;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

// Takes the init response: stores the placements and the network settings,
// prepares a view per placement and reports onInit. Any other answer is logged
// and sends no init event.
class InitReady {
	private static final String LOG_IDENT = "InitReady";

	public void onReady(JSONObject response) {
		JSONObject data = response == null ? null : response.optJSONObject("data");
		// Needs both status "success" and a data object; a failed request arrives here as null.
		if (data == null || !response.optString("status").equals("success")) {
			Log.w(LOG_IDENT, "init failed: " + response);
			return;
		}

		FanManager.getInstance().setSettings(data.optJSONObject("fan"));

		JSONArray list = data.optJSONArray("placements");
		if (list == null) {
			// A missing list still replaces the stored placements, leaving none.
			list = new JSONArray();
		}
		Placements.getInstance().setPlacements(list);

		for (int i = 0; i < list.length(); i++) {
			JSONObject place = list.optJSONObject(i);
			// Any type other than "interstitial" is laid out as a banner that does not fill the
			// screen.
			boolean inter = place.optString("type").equals("interstitial");
			CoronaAds.prepareAd(new PrepareAdOptions(place.optString("slug"), place.optString("position"),
					inter ? "INTERSTITIAL_AD" : "BANNER_AD", inter));
		}

		// Reported after every view is prepared, so a listener can call show from its init event.
		if (CoronaAds.adlistener != null) {
			CoronaAds.adlistener.onInit(new AdEventResponse());
		}
	}
}
