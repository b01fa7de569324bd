package com.quatadex.coronaads;

// Told the result of the advertising id lookup.
interface DeviceInfoInternalListenerInterface {
	/**
	 * No id is available; cause says why.
	 */
	public void onError(String cause);

	public void onAdvertisingIdAvailable(String id);
}
