package com.quatadex.coronaads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.HashMap;

// Collects device, app, location and advertising id data
// into the device info string sent with api calls.
class DeviceInfo {

    /**
     * Process-wide singleton; the first context and listener passed to getInstance are kept for
     * good.
     */
    private static DeviceInfo instance = null;                                                               
    protected Context context = null;                                                                                                                      
    
    protected String advertisingId; // from Google
    protected DeviceInfoInternalListener listener = null;
    protected DeviceInfoListenerInterface eListener = null;
    protected String deviceInfo; // from class
    protected DeviceInfoTask advTask = null;
    
    // Location stuff
    protected boolean isAdvIdAvailable = false;
    protected boolean isLocationAvailable = false;
    protected double currentLatitude = 0.0;
    protected double currentLongitude = 0.0;

    protected PackageInfo packageInfo = null;
    protected DisplayMetrics metrics;
    protected Display display;   
    
    private String LOG_IDENT = "DeviceInfo";
    
    private DeviceInfo(Context c, DeviceInfoListenerInterface eList)
    {
        context = c;
        // Display metrics are read once here, so the reported resolution is not updated after
        // rotation.
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);  
    	
        // Internal Listener for DeviceInfo
        // Like the Adinfo listener, but for
        // things that we get from android
        // but don't have to wait around for
        
        listener = new DeviceInfoInternalListener();
        
        // Public listener (there should only be one)
        // for things that we get that either have to
        // get wrangled up or have to get waited for
        eListener = eList;
    	
        // Generally useful lookups
    	metrics = new DisplayMetrics();
        display = windowManager.getDefaultDisplay();                                                                         
        display.getMetrics(metrics);    

        Log.w(LOG_IDENT, "DeviceInfo created");

        // Kick off our Asynch check for the advertising ID
        new DeviceInfoTask(listener).execute();
        
        
        // Android 6.0 permission add check

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // From API 23 location is read only with fine location granted; without it lat and
            // long stay 0.0 in the header.
            if (c.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // permission granted, call setLocationData
                setLocationData();
            }
        } else {
            setLocationData();
        }

    }

    // Generate that string we need to send
    // everywhere.
    protected void buildHeaderString()
    {
    	
    	// Joined with ";" by Utils.getQueryString into the Device-Info string sent with api calls.
    	HashMap<String,String> params = new HashMap<String, String>();
                                                                                                         
        params.put("app_name", getApplicationName());                                 
        params.put("app_version", packageInfo.versionName);                                               
        params.put("app_bundle_id", packageInfo.packageName);  
        // TODO Productize                                                                                                            
        params.put("product_identifier", "perk_aphone_tv");                                                
        params.put("device_manufacturer", android.os.Build.MANUFACTURER);                                 
        params.put("device_model", android.os.Build.MODEL);                                                    
        params.put("device_resolution", getResolution());                                             
        params.put("os_name", "Android");                                                                
        params.put("os_version", Build.VERSION.RELEASE);                                                 
    	params.put("lat", Double.toString(currentLatitude));                  
    	params.put("long", Double.toString(currentLongitude));
       	
    	// Left out when the id lookup failed, since onPostExecute passes null on failure.
    	if (advertisingId != null) {
    		params.put("android_advertising_id", advertisingId);           
    	}
    	
        // the android id is sent both as android_id and open_udid
        String devid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        params.put("android_id",devid);
        params.put("open_udid",devid);
        
        params.put("sdk_version", "1.3");
        // Compatibility point
        params.put("corona_ads_version", "1.3");                                                                                        
    	
        String oldInfo = deviceInfo;
        
    	deviceInfo = Utils.getQueryString(params,";");
    	
    	Log.w(LOG_IDENT, "Old:" + oldInfo);
    	Log.w(LOG_IDENT, "New:" + deviceInfo);
    	
    	// Callback if there's a listener
    	if (eListener != null && !deviceInfo.equals(oldInfo))
    	{
        	Log.w(LOG_IDENT, "listener and changes");
    		eListener.onReady(deviceInfo);
    	} else {
        	Log.w(LOG_IDENT, "no listener or no changes");
    	}
    	
    }
       
    protected String getResolution() {                                                                                                              
        return metrics.widthPixels + "x" + metrics.heightPixels; 
    }  
    
    // Utils candidate
    protected String getApplicationName() {
    	PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        }
        catch (final PackageManager.NameNotFoundException e) {
        }
        // Falls back to a fixed label when the package lookup fails.
        return (appInfo != null ? (String) packageManager.getApplicationLabel(appInfo) : "Corona Ads Sample App");
    }    
    
    protected void setLocationData()                                                                    
    {  
    	Location lastKnownLocation = null;
    	double latitude = 0.0;
    	double longitude = 0.0;
    	
        // Open up the location service and slap a listener on it.
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);                                                                                                                      
  
        // NETWORK vs GPS
        boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);                                                                                                                 
        
        // TODO 
        // If the user disabled both, or the device doesn't support either of those providers,
        // we should treat it as if the device has opted out (as if the setting has been set
        // or as if we have no data.)
        // Actually, we might want to make a third listener state 'nosignal'
        // or put in listener.notAvailable() to cover this case.
        
        boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);                                             
        
        
        // With both providers off, onLocationChanged(0,0) still marks location as available with
        // zero coordinates.
        if(!isGPSEnabled && !isNetworkEnabled)
        {
        	// return 0,0 to the original Listener
        	listener.onLocationChanged(latitude,longitude);
        	
        }else{
            if (isNetworkEnabled) 
            {
    	    	// Minimum time 0 and distance 0 ask for every update; each one can rebuild the
    	    	// header and fire onReady if values change. They stop while the host is suspended.
    	    	mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);                                                                                                                 
    	    	if (mLocationManager != null) {                                                                                                                                                          
    	    	    lastKnownLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);                                                                                         
    	    	    if (lastKnownLocation != null) {                                                                                                                                                     
    	    	    	latitude = lastKnownLocation.getLatitude();                 
    	    	    	longitude = lastKnownLocation.getLongitude();                    
    	    	    	listener.onLocationChanged(latitude, longitude);
    	    	    }        
    	    	}
            }
        	
        	// GPS is only tried when no cached network fix was found, although network updates
        	// stay registered.
        	if(isGPSEnabled && lastKnownLocation == null)
        	{
        		// NETWORK coordinates failed - try the GPS.
            	mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);                                                                                      
            	if (mLocationManager != null) {                                                                                                       
        	    	lastKnownLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);                                                   
        	    	if (lastKnownLocation != null) {                                   
        	    		latitude = lastKnownLocation.getLatitude();                                         
        	    		longitude = lastKnownLocation.getLongitude();                                                                                                                          
        	    		listener.onLocationChanged(latitude,longitude);                                                                    
        	    	}                           
            	}                                                         
        	}      	
        	
        		                                                                                                                                              
        }                                                        
    }

    // Stops the updates that setLocationData asked for, while the host is suspended.
    protected void stopLocationUpdates()
    {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
    }

    // Asks for them again on resume, where location may be read, as the constructor does.
    protected void startLocationUpdates()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            setLocationData();
        }
    }

	public static DeviceInfo getInstance(Context c, DeviceInfoListenerInterface eList) {

		// Not synchronized; expected to be called from one thread.
		if (instance == null) {
			instance = new DeviceInfo(c, eList);
		}
		return instance;
	}

	/**
	 * Creates the instance without a listener if it is the first call; a later call with a
	 * listener will not attach it.
	 */
	public static DeviceInfo getInstance(Context c) {

		if (instance == null) {
			instance = new DeviceInfo(c, null);
		}
		return instance;
	}
	    
	// Get device info from android level
    class DeviceInfoInternalListener implements DeviceInfoInternalListenerInterface, LocationListener {
    	
    	public void onError(String cause)
    	{
    		// not much to do here,
    		// but still have to provide something
    	   	Log.w(LOG_IDENT, "DeviceInfoInternalListener error:" + cause);
    	}
    	
    	// Stores the advertising id and rebuilds the header
    	public void onAdvertisingIdAvailable(String id)
    	{
        	Log.w(LOG_IDENT, "DeviceInfoInternalListener available:" + id);

    		advertisingId = id;
    		    		
    		isAdvIdAvailable = true;
    		
    		buildHeaderString();
    	}

    	// Stores the location and rebuilds the header once the advertising id is known
    	public void onLocationChanged(double latitude, double longitude)
    	{
    		currentLatitude = latitude;
    		currentLongitude = longitude;
    		
    		Log.w(LOG_IDENT, "Location available (" + currentLatitude + ", " + currentLongitude + ")");
    		
    		isLocationAvailable = true;
    		
    		if(isAdvIdAvailable)
    		{
    			buildHeaderString();
    		}

    	}
    	
		@Override
		public void onLocationChanged(Location location) {
            if (location != null) 
        	{                                                                                         
            	onLocationChanged(location.getLatitude(),location.getLongitude());                   
	    	}     
		}
		
    	public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
    	
    }
    
    public String getDeviceInfoString() {
    	return deviceInfo;
    }
    
    // Asynch lookup of the advertising id.
	private class DeviceInfoTask extends AsyncTask<Void,Void,String> {
		
		protected DeviceInfoInternalListenerInterface diListener = null;
		
		public DeviceInfoTask(DeviceInfoInternalListenerInterface internalListener)
		{
			diListener = internalListener;
			
	        try {
	            // Runs on the calling thread before execute, so packageInfo is set before the
	            // header is first built.
	            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        }
	        catch (Exception ex) {
	            ex.printStackTrace();                                                                                                                    
	        } 
		}
		
		// just collapse the calls below so they can be made in one place
		private void fireError(String cause)	
		{
			if(diListener != null)
				diListener.onError(cause);
		}
		
		protected String doInBackground(Void... params) {
			
			Log.w(LOG_IDENT, "DeviceInfo doInBackground");
			
			AdvertisingIdClient.Info adInfo = null;
			try {
				// This call blocks, which is why it runs in doInBackground; errors are sent to
				// onError from the background thread and then null is returned.
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			} catch (IOException e) {
				fireError("IO Exception:" + e);
			} catch (GooglePlayServicesNotAvailableException e) {
				fireError("GooglePlayServicesNotAvailableException:" + e);
			} catch (IllegalStateException e) {
				fireError("IO Exception:" + e);
				e.printStackTrace();
			} catch (GooglePlayServicesRepairableException e) {
				fireError("GooglePlayServicesRepairableException:" + e);
				e.printStackTrace();
			}
			 
			return (adInfo != null ? adInfo.getId() : null);
		}
		
		protected void onPostExecute(String advertisingId)
		{
			Log.w(LOG_IDENT, "DeviceInfo postExecute:" + advertisingId);
						
			// hand the result to the listener
			if (diListener != null) 
			{
				diListener.onAdvertisingIdAvailable(advertisingId);
			}
				
		}
			
	}
	   
}
