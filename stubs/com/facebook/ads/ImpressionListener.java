// Stand-in for the ad network SDK (com.facebook.ads): told when an ad was seen.
package com.facebook.ads;

public interface ImpressionListener {
	void onLoggingImpression(Ad ad);
}
