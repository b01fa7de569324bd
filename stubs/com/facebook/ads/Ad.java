// Stand-in for the ad network SDK (com.facebook.ads): an ad that loads and can be destroyed.
package com.facebook.ads;

public interface Ad {
	void loadAd();

	void destroy();
}
