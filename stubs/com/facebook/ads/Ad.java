// Stand-in for the ad network SDK (com.facebook.ads): what its listeners are told about, a banner or
// an interstitial.
package com.facebook.ads;

public interface Ad {
}
