package com.quatadex.coronaads;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

public class CoronaAds 
{
	static Context mContext;
	static CoronaAds instance;
	static Activity activity;

	/**
	 * Placement slug to its CoronaAdView; prepareAd keeps at most one view per slug by destroying
	 * and removing an existing one before putting the new one.
	 */
	static LinkedHashMap<String,CoronaAdView> adslist = new LinkedHashMap<String,CoronaAdView>();
	static String deviceinfo="";


	static String htmlresstring="";
	static String jsonresstring="";

	private static DeviceInfo deviceInfo;

	private static final String LOG_IDENT = "CoronaAds";
	static final String HEADER_NAME_DEVICE_INFO = "Device-Info";

	static String APPKEY = "";
	
	static CoronaAdListenerInterface adlistener = null;
	
	private static FanManager fanManager;
	private static Placements placements;
	
	/**
	 * Must run before any other call: showAd, hideAd and the FAN callbacks read placements,
	 * fanManager, deviceInfo and adlistener, which are only assigned here.
	 */
	public static void init(Activity act,String appKey, CoronaAdListenerInterface listener)
	{
		activity = act;
		APPKEY = appKey;
		mContext = act.getApplicationContext();

		instance = new CoronaAds();
		
		Utils.init(mContext);
		
		// A null listener keeps whatever listener was set before, but showAd and hideAd call
		// adlistener without a null check, so one must be set before ads are shown.
		if(listener != null)
			adlistener = listener;
		
		// placements setup
		placements = Placements.getInstance();
		
		// device info listener
		// DeviceInfo is a singleton; only the first getInstance call keeps its listener, so the
		// init beacon is tied to the first init call.
		deviceInfo = DeviceInfo.getInstance(mContext,new DeviceInfoListener());
		
		// fan setup											
		fanManager = FanManager.getInstance();
		fanManager.setListener(new FanListener());
		
	}

	public static boolean isFullScreen()
	{
		// True only when the activity window has FLAG_FULLSCREEN; used to decide whether a top
		// banner needs a status bar margin.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	/**
	 * Silently does nothing when the placement id is null or init has not run, since instance is
	 * only set in init.
	 */
	public static void prepareAd(PrepareAdOptions options)
	{	
		String placementId = options.getPlacementId();
		if(placementId != null && instance != null)
		{
			// when prepareAd is called, we should destroy any
			// existing associated view.
			if(adslist.containsKey(placementId))
			{
				adslist.get(placementId).destroy();
				adslist.remove(placementId);
			}
		
			CoronaAdView adView = new CoronaAdView(mContext,activity,placementId);
			if(adView != null)
			{		
				// save the adview in our list of ads, keyed off the placement name
				adslist.put(placementId, adView);
									
				Log.d(LOG_IDENT, "added placement:" + placementId + " to adslist");
				
				// set the layout
				adView.setLayout(options);                                                   
				
				adView.setPlacement(placementId);
				
			}else{	
				Log.w(LOG_IDENT, "prepareAd cannot find adview for placement:" + placementId);
			}
		}

	}

	// shorthand for showing an ad without a close button.
	public static void showAd(String placementId)
	{
		showAd(placementId,false);
	}
	/**
	 * Without prepareAd for this slug, the Corona path only logs a warning, but the request beacon
	 * and onAdStart have already fired.
	 */
	public static void showAd(String placementId, boolean showCloseButton)
	{
		JSONObject place = placements.get(placementId);
		boolean useFan = false;
		String fanPlacementId = null;
		
		if (place != null) {
			// is this a fan ad?
			fanPlacementId = place.optString("fan_placement_id");
			// is there a fan ad id?
			if(fanPlacementId != null && fanPlacementId.length() > 0) {
				useFan = true;
			}
		}
		
		// event tracking
		AdEventResponse event = new AdEventResponse();
		// The event is always tagged with provider "fan", even when the Corona path is taken
		// below.
		event.setPlacement(placementId).setNetworkIdent(fanPlacementId).setProvider("fan");
		
		// notify that something is starting to load.
		new ApiBeaconTask(APPKEY, placementId, "request").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deviceInfo.getDeviceInfoString());
		adlistener.onAdStart(event);
		
		// are fan ads enabled globally?
		if (fanManager.isFanEnabled() && useFan && fanManager.isFanFirst()) {
			Log.w(LOG_IDENT, "using FAN first");
			showFanAd(place);
		}
		else
		{
			// Fan is either disabled or not supported for this placement - proceed to showing  a regular Corona ad.
			showCoronaAd(placementId,showCloseButton);
		}
	}
	/**
	 * Needs a view created by prepareAd for this slug; otherwise nothing is loaded and no listener
	 * event is sent.
	 */
	public static void showCoronaAd(String placementId, boolean showCloseButton)
	{
		if(adslist.containsKey(placementId))
		{
			CoronaAdView adView = adslist.get(placementId);
			adView.setShowClose(showCloseButton);
		
			adView.loader.loadJSONAd();		
		}else{
			Log.w(LOG_IDENT, "adslist does not contain placement (" + placementId + ") - not drawing view");
			
		}
	}
	
	// Banner helper function for Fan ads.
	public static void loadFanBanner(String placementId, String fanPlacementId, String position)
	{
		// The banner is always 50dp high whatever the position given.
		AdView fanBanner = new AdView(activity, fanPlacementId, AdSize.BANNER_HEIGHT_50);
		// The banner is added to the first child of the
		// content view (android.R.id.content) of the activity's window.
		
		// So, start with the root DecorView                                                                                         
        ViewGroup root = (ViewGroup)activity.getWindow().getDecorView();                                                             
                                                                                                                                     
        // Get to content_frame, which should be the one with our view on it                                                         
        ViewGroup content = root.findViewById(android.R.id.content);                                                     
                                                                                                                                     
        // Get to the first child of content_frame.
        // We might want to be more careful selecting this.
        content = (ViewGroup) content.getChildAt(0);
        
        // here's an example for a top positioned banner
        if(position.equals("top")){                                                                                                  
                // TODO: Also put in support for onLeft, and onRight                                                                                                                        
                if(content instanceof RelativeLayout){                                                                               
                        // relative layout                                                                                                                                              
                        RelativeLayout.LayoutParams adparams = (RelativeLayout.LayoutParams)content.getLayoutParams();      
                        // These branches change the layout params of the activity content child
                        // itself, not the banner, so the whole content is shifted below the status
                        // bar when not fullscreen.
                        adparams.addRule(RelativeLayout.CENTER_HORIZONTAL);     
                        
                        if (!isFullScreen()) {
                        	adparams.setMargins(0,Utils.getStatusBarHeight(),0,0);
                        } else {
                        	adparams.setMargins(0,0,0,0);
                        }
                }else if(content instanceof LinearLayout){
                        // linear layout                                                                                                                                                
                        LinearLayout.LayoutParams adparams = (LinearLayout.LayoutParams)content.getLayoutParams();           
                        
                        adparams.gravity = Gravity.CENTER_HORIZONTAL;
                        adparams.gravity |= Gravity.TOP;
                        
                        if (!isFullScreen()) {
                        	adparams.setMargins(0,Utils.getStatusBarHeight(),0,0);
                        } else {
                        	adparams.setMargins(0,0,0,0);
                        }
                        
                }else if(content instanceof FrameLayout){
                        // frame layout                                                                                                                                                 
                        FrameLayout.LayoutParams adparams = (FrameLayout.LayoutParams)content.getLayoutParams();
                        adparams.gravity = Gravity.CENTER_HORIZONTAL;                                                                                        
                        adparams.gravity |= Gravity.TOP;

                        if (!isFullScreen()) {
                        	adparams.setMargins(0,Utils.getStatusBarHeight(),0,0);
                        } else {
                        	adparams.setMargins(0,0,0,0);
                        }
                }                                                                                                                    
        }
        else if(position.equals("bottom")){    
        	
            // Only "top" and "bottom" are handled; any other position adds the banner with no
            // placement rules.
            fanBanner.setGravity(Gravity.BOTTOM);
        
        }
        
        // Auto refresh is off, so each banner shows one ad until it is destroyed or replaced.
        fanBanner.disableAutoRefresh();
        fanBanner.setAdListener(fanManager);
        fanBanner.setImpressionListener(fanManager);
        
        // Saved before loadAd so the FAN callbacks can map the Ad back to this slug through
        // findPlacementByAd.
        fanManager.saveBannerView(placementId, fanBanner);
        
        content.addView(fanBanner);
        // Added to the view tree first, then loaded; onLoad and onError arrive through fanManager.
        fanBanner.loadAd();
		                
	}
	
	// Interstitial  helper function for Fan ads.
	protected static void loadFanInterstitial(String placementId, String fanPlacementId)
	{
		InterstitialAd fanInter = new InterstitialAd(mContext, fanPlacementId);
		fanInter.setAdListener(fanManager);
	    fanInter.setImpressionListener(fanManager);
	    
	    // Saved before loading so FanListener.onLoad can find and show it once loaded.
	    fanManager.saveInterstitialView(placementId, fanInter);
	    
	    fanInter.loadAd();
		
	}
	/**
	 * Requires type, position, fan_placement_id and slug in the placement; if any is missing the
	 * JSON exception is swallowed and no ad or event follows.
	 */
	public static void showFanAd(JSONObject placement)
	{
		try {
	        String type = placement.getString("type");
	        String position = placement.getString("position");
	        String fanPlacementId = placement.getString("fan_placement_id");
	        String placementId = placement.getString("slug");

	        if(type != null && type.equals("interstitial")) {
	            loadFanInterstitial(placementId, fanPlacementId);
	        }
	        else 
	        {
	            // Any earlier banner for this slug is destroyed first so only one FAN banner per
	            // slug stays in the view tree.
	            if (fanManager.getBannerView(placementId) != null) {
	            	fanManager.destroyBannerView(placementId);
	            }

	            loadFanBanner(placementId, fanPlacementId, position);
	        }
		} catch (Exception ex) { 
			return;
		}
	}
	public static void hideAd(String placementId)
	{
		// A null or empty id hides every placement in adslist, recursing once per key; FAN views
		// are only destroyed for slugs that have a Corona view.
		if(placementId == null || placementId.length() == 0)
		{
			// no placement ID given - get all keysets and close each one
			// otherwise, just get the one for the passed ID.
			Set<String> keys = adslist.keySet();
			for(Iterator<String> i = keys.iterator(); i.hasNext();)
			{
				String key = i.next();
				hideAd(key);
			}
		}else{
			
			// destroy any fan views for this placement
			// They are stored in 2 different places, banners get stored
			// in the banner manager and stuffed into the view,
			// at this point we don't know if it is an interstitial or 
			// a banner, so we need to look in both places and hide or destroy
			// anything found.
			fanManager.destroyBannerView(placementId);
			// FAN views are destroyed, while the Corona view is only hidden and reset so a later
			// showAd can reuse it without prepareAd.
			fanManager.destroyInterView(placementId);
			
			// proceed to hiding the regular CoronaView
			if(adslist.containsKey(placementId))
			{
				CoronaAdView adView = adslist.get(placementId);
				// instead of destroying the view, we're just going to hide it.
				adView.setVisibility(View.GONE);
				
				adView.reset();
				
				// Fire the event protocol to anyone listening.
				AdEventResponse response = new AdEventResponse();
				response.setPlacement(placementId);
				// onAdClosed fires only when a Corona view exists for the slug; closing just a FAN
				// ad sends no event here.
				adlistener.onAdClosed(response);
				
			}
			
		}
	}

	// The host runtime is suspended: location updates stop until resumeLocationUpdates.
	public static void pauseLocationUpdates()
	{
		if(deviceInfo != null)
			deviceInfo.stopLocationUpdates();
	}

	public static void resumeLocationUpdates()
	{
		if(deviceInfo != null)
			deviceInfo.startLocationUpdates();
	}

	// Public interface for reporting ad events.
	public static void setAdListener(CoronaAdListenerInterface listener)
	{
		if(listener != null)
			adlistener = listener;
	}
	
	// Internal call to get the view for a particular placement
	public CoronaAdView getAdView(String placementId)
	{
		if(adslist.containsKey(placementId))
		{
			return adslist.get(placementId);
		}else{
			return null;
		}	
	}
	
	
	
	public static class DeviceInfoListener implements DeviceInfoListenerInterface 
	{
		/**
		 * Guards against repeat onReady calls, which come each time the device info string
		 * changes, so ApiInitTask runs once per listener.
		 */
		private boolean initWasFired = false;
		@Override
		public void onReady(String deviceInfo)
		{	
			// New DeviceInfo data was just handed back to us;
			// the init call is only sent once.
			if (initWasFired == false) {
				new ApiInitTask(APPKEY, new InitReady()).execute(deviceInfo);
				initWasFired = true;
			}
		}
	}
	
	public static class FanListener implements FanListenerInterface
	{
		// Called when the ad was closed on the screen and destroyed.
		@Override
		public void onClosed(Ad ad) {
			
			// May be null if the ad was never saved in fanManager; the events then carry a null
			// placement.
			String placementId = fanManager.findPlacementByAd(ad);
			
    		// Event tracking
    		AdEventResponse event = new AdEventResponse();
    		
    		// FAN
    		event.setPlacement(placementId).setNetworkIdent(placements.getFanPlacement(placementId)).setProvider("fan");
    		adlistener.onAdClosed(event);			
		}
		
		// Called when the fan ad was loaded.  Shows a loaded interstitial,
		// sends the impression beacon and reports the ad as found.
		@Override
		public void onLoad(Ad ad) {
	    	String placementId = fanManager.findPlacementByAd(ad);
	    	
	    	
	    	Log.w(LOG_IDENT, "Fan loaded for:" + placementId);
    	    	
    		InterstitialAd inter = fanManager.getInterView(placementId);
    		// Only interstitials are shown here; a banner is already in the view tree and needs no
    		// show call.
    		if(inter != null && inter.isAdLoaded())
    		{
    			inter.show();
    		}else{
    			
    			Log.w(LOG_IDENT, "Fan ad not found to call show:" + placementId);
    		}
    			
    		
    		// Event tracking
    		AdEventResponse event = new AdEventResponse();
    		
    		// FAN
    		event.setPlacement(placementId).setNetworkIdent(placements.getFanPlacement(placementId)).setProvider("fan");
    		new ApiBeaconTask(APPKEY, placementId, "impression").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deviceInfo.getDeviceInfoString());
    		
    		adlistener.onAdFound(event);
	    	
		}
		@Override
		public void onError(Ad ad, AdError cause)
		{
			// The fan ad failed.  Either fall back to
			// a Corona ad or report that no ad was found.
			
			String placementId = fanManager.findPlacementByAd(ad);
			
			Log.w(LOG_IDENT, "Fan error");
			// Falls back to the Corona view only when FAN went first and the slug is known; the
			// fallback always shows the close button.
			if(fanManager.isFanFirst() && (placementId != null))
			{
				// fan was tried first and we have a placement,
				// so proceed to showing a Corona ad.
				Log.w(LOG_IDENT, "Fan error - fan was first - off to corona");
				showCoronaAd(placementId,true);
				
			}else{
				// otherwise, or if we're missing the placement Id,
				// we're just going to error out.
				
				Log.w(LOG_IDENT, "Fan error - not proceeding to corona");
				
	    		// event tracking
	    		AdEventResponse event = new AdEventResponse();
	    		// FAN
	    		event.setProvider("fan").setPlacement(placementId).setNetworkIdent(placements.getFanPlacement(placementId));
	    		
	    		new ApiBeaconTask(APPKEY, placementId, "not_found").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deviceInfo.getDeviceInfoString());
	    		
	    		// Final protocol call - error.
	    		adlistener.onAdNotFound(event);
	    		
				
			}

		}
		
		// Called when the fan ad was rendered; sends the delivery beacon.
		@Override
		public void onImpression(Ad ad) {
	    	String placementId = fanManager.findPlacementByAd(ad);
			
    		// Event tracking
    		AdEventResponse event = new AdEventResponse();
    		// FAN
    		event.setPlacement(placementId).setNetworkIdent(placements.getFanPlacement(placementId)).setProvider("fan");
    		
    		new ApiBeaconTask(APPKEY, placementId, "delivery").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deviceInfo.getDeviceInfoString());
    		
    		// Final protocol call - just a load event.
    		adlistener.onAdLoaded(event);
				   		
		}
	}    
	
}
