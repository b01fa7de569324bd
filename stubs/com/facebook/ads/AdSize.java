// Stand-in for the ad network SDK (com.facebook.ads): a banner's height.
package com.facebook.ads;

public enum AdSize {
	BANNER_HEIGHT_50(50);

	final int height;

	AdSize(int height) {
		this.height = height;
	}
}
