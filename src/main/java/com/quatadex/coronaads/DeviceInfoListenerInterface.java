package com.quatadex.coronaads;

// Told each time the device info string changes.
interface DeviceInfoListenerInterface {
	/**
	 * Called again on each change, so it must accept repeats.
	 */
	public void onReady(String deviceInfo);
}
