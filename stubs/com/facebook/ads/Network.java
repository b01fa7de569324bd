// Stand-in for the ad network SDK (com.facebook.ads): the network's answer to a load, given on the
// main looper. It serves only placement ids of its digits_digits form and refuses any other.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

final class Network {
	static void load(final Ad ad, final String placementId, final AdListener listener, final Runnable loaded) {
		post(new Runnable() {
			public void run() {
				if (placementId == null || !placementId.matches("\\d+_\\d+")) {
					listener.onError(ad, new AdError("Invalid placement id: " + placementId));
				} else {
					loaded.run();
					listener.onAdLoaded(ad);
				}
			}
		});
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
