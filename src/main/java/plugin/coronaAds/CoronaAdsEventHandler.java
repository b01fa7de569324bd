/*
 * Receives the ad SDK's callbacks, pulls the placement, provider and network identifier out of
 * each AdEventResponse and forwards them to one shared EventManager, which turns them into Lua
 * events. Each callback logs and forwards only when an EventManager was supplied.
 */
package plugin.coronaAds;

import android.util.Log;

import com.quatadex.coronaads.AdEventResponse;
import com.quatadex.coronaads.CoronaAdListenerInterface;

class CoronaAdsEventHandler implements CoronaAdListenerInterface {
	private EventManager caEventManager;
	private final String LOG_IDENT = "[CoronaAdsEventHandler]";

	public CoronaAdsEventHandler(EventManager eventManager) {
		caEventManager = eventManager;
	}

	@Override
	public void onInit(AdEventResponse eResponse) {
		if (caEventManager != null) {
			Log.w(LOG_IDENT, "onInit");
			caEventManager.dispatchInitEvent();
			// Sets the static flag that LuaLoader's show checks. It is set only when a manager
			// exists, so with no manager every show call is logged and ignored.
			LuaLoader.setInitialized();
		}
	}

	@Override
	public void onAdStart(AdEventResponse eResponse) {
		String placementId = eResponse.getPlacement();
		if (caEventManager != null) {
			Log.w(LOG_IDENT, "onAdStart placement:" + placementId);		
		 	caEventManager.dispatchAdStartEvent(placementId);
		}
	}

	@Override
	public void onAdFound(AdEventResponse eResponse) {
		String placementId = eResponse.getPlacement();
		String provider = eResponse.getProvider();
		String id = eResponse.getNetworkIdent();
		if (caEventManager != null) {
			Log.w(LOG_IDENT, "onAdFound placement:" + placementId);
			Log.w(LOG_IDENT, "onAdFound plc:" + id);
			// The provider is passed as EventManager's network argument, so Lua receives it under
			// the network key, not under provider.
			caEventManager.dispatchAdFoundEvent(placementId, provider, id);
		}
	}

	@Override
	public void onAdNotFound(AdEventResponse eResponse) {
		String placementId = eResponse.getPlacement();
		String id = eResponse.getNetworkIdent();
		
		if (caEventManager != null) {
			Log.w(LOG_IDENT, "onAdNotFound placement:" + placementId);
			Log.w(LOG_IDENT, "onAdNotFound plc:" + id);

			// No provider is forwarded here, so the failed event carries only the placement and
			// the identifier.
			caEventManager.dispatchAdNotFoundEvent(placementId, id);
		}
	}

	@Override
	public void onAdLoaded(AdEventResponse eResponse) {
		String placementId = eResponse.getPlacement();
		String provider = eResponse.getProvider();
		String id = eResponse.getNetworkIdent();
		if (caEventManager != null) {
			Log.w(LOG_IDENT, "onAdLoaded placement:" + placementId);
			Log.w(LOG_IDENT, "onAdLoaded plc:" + id);
			caEventManager.dispatchAdLoadedEvent(placementId, provider, id);
		}
	}

	@Override
	public void onAdClosed(AdEventResponse eResponse) {
		String placementId = eResponse.getPlacement();
		if (caEventManager != null) {
			Log.w(LOG_IDENT, "onAdClosed placement:" + placementId);
			caEventManager.dispatchAdClosedEvent(placementId);
		}
	}
}
