package com.quatadex.coronaads;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// The placements of the init response, keyed by slug.
class Placements {
	private static Placements instance = null;
	private HashMap<String, JSONObject> placements = new HashMap<String, JSONObject>();

	public static Placements getInstance() {
		if (instance == null) {
			instance = new Placements();
		}
		return instance;
	}

	// Replaces the stored placements with those of an init response.
	public void setPlacements(JSONArray list) {
		// Placements from an earlier init are dropped.
		placements.clear();
		for (int i = 0; i < list.length(); i++) {
			JSONObject place = list.optJSONObject(i);
			// A later entry with the same slug replaces an earlier one.
			placements.put(place.optString("slug"), place);
		}
	}

	public JSONObject get(String slug) {
		return placements.get(slug);
	}

	public String getFanPlacement(String slug) {
		JSONObject place = get(slug);
		// Null for an unknown slug and for a placement without "fan_placement_id".
		return place == null ? null : place.optString("fan_placement_id", null);
	}
}
