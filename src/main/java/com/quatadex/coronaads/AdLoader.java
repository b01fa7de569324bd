/*
 * Fetches one ad for the view's placement over HTTP and, on success, shows its HTML in the view's
 * web view. If there is no usable ad, it falls back to a network ad or reports not-found.
 * loadJSONAd hides the close button and starts a background task. doInBackground sends a GET
 * carrying the API key, the placement and a device-info header, and wraps the status, body and
 * ETag. onPostExecute then parses the JSON on the UI thread, lays out the view and fires beacons
 * and listener callbacks. Every callback receives the one shared adeventresponse, so a
 * network-ident header read during the request travels with later events.
 */
package com.quatadex.coronaads;

import android.content.Context;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class AdLoader {
Context mContext;
 private String LOG_IDENT = "AdLoader";
private CoronaAdView adView;
private AdEventResponse adeventresponse;
CountDownTimer bottomclosetimer;
CountDownTimer topclosetimer;
/**
 * Status stored in a WebServiceResponse when the request fails locally. onPostExecute rejects any
 * result carrying it, even when the HTTP status itself was 2xx.
 */
public static int localerror=5000;
/**
 * Parsed from the reply's "size" field, e.g. "320x50" gives adwidth 320 and adheight 50.
 */
int adwidth,adheight;
private String sizestr;
protected FanManager fanManager;

public AdLoader(Context ctx,CoronaAdView appsaholicAdView)
{
	mContext=ctx;
	adView=appsaholicAdView;
	adeventresponse=new AdEventResponse();
	fanManager=FanManager.getInstance();
}
public AdEventResponse getAdEventResponse()
{
	return adeventresponse;
}
public void loadJSONAd()
{
	
	// The close button stays hidden until the timer started after a successful load reveals it.
	adView.getAdCloseView().setVisibility(View.INVISIBLE);
	// A new task is built per load because an AsyncTask instance can execute only once; the
	// placement goes in through the constructor, not through execute.
	new loadJSONAdAsync(adView.getPlacementId()).execute();
	
}
public void setPlacement(String placement)
{
	adeventresponse.setPlacement(placement);
}
public void resetAdView()
{
	// Blanking the web view and hiding both the view and its close button puts the view back to
	// its not-loaded state.
	adView.getAdWebView().loadData("", "text/html", "");
	adView.setVisibility(View.GONE);
	
	adView.getAdCloseView().setVisibility(View.GONE);

}
private class loadJSONAdAsync extends AsyncTask<String, Void, WebServiceResponse> {
	
	private String placementId;
	private FanManager fanManager;
	// This request's HTTP status; each load has its own.
	private int statuscode=0;
	
    public loadJSONAdAsync(String id) { 
		placementId = id; 
		fanManager = FanManager.getInstance();
	}
    
    // No house ad: with the network last, a placement that has a network ad goes on to it; any
    // other is reported as not found.
    protected void fireOnAdNotFound(AdEventResponse event) {
    	// A null or empty network placement id counts as having none.
    	String fanPlacementId = Placements.getInstance().getFanPlacement(placementId);
    	if(fanManager.isFanEnabled() && fanManager.isFanLast() && fanPlacementId != null && fanPlacementId.length() > 0) {
    		CoronaAds.showFanAd(Placements.getInstance().get(placementId));
    	} else {
    		// Without a listener, neither the not-found beacon nor the callback is sent.
    		if (null != CoronaAds.adlistener) {
    			(new ApiBeaconTask(CoronaAds.APPKEY, placementId, "not_found")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
    				DeviceInfo.getInstance(mContext).getDeviceInfoString());
    			CoronaAds.adlistener.onAdNotFound(event);
    		}
    	}

	}
    /**
     * Returns a response holding the body, status and ETag on success. A ClientProtocolException
     * or any other exception yields an empty body with status localerror. An IOException yields
     * localerror with its message as the header text; if that message is null, the length check
     * throws and null is returned, which onPostExecute treats as a miss.
     */
    protected WebServiceResponse doInBackground(String... urls) 
    {
    	WebServiceResponse response = null;
        StringBuffer sb = new StringBuffer("");
        
        try {
        	String headerstring="";
            HttpParams params = new BasicHttpParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

            HttpClient httpClient = new DefaultHttpClient(params);
            HashMap<String, String> getParams = new HashMap<String, String>();
            // Both values are URL-encoded here before being joined into the query string.
            getParams.put("api_key", URLEncoder.encode(CoronaAds.APPKEY, "UTF-8"));
            getParams.put("placement", URLEncoder.encode(placementId, "UTF-8"));

            String url = Constants.URLs.BASE + Constants.URLs.AD
							+ "?" + Utils.getQueryString(getParams);
            
            HttpGet get = new HttpGet(url);
            get.setHeader(Constants.Headers.DEVICE_INFO, DeviceInfo.getInstance(mContext).getDeviceInfoString());
            get.setHeader("Content-Type", "application/x-www-form-urlencoded");

            // statuscode is set only once a response arrives, so a failure before this point
            // leaves it at 0, outside the 2xx range.
            HttpResponse httpResponse = httpClient.execute(get);
            
            statuscode=httpResponse.getStatusLine().getStatusCode();
            
            // getLastHeader takes the last occurrence when a header repeats.
            Header etagheader=httpResponse.getLastHeader("ETag");
            Header plcheader=httpResponse.getLastHeader(Constants.Headers.NETWORK_IDENT);
        	if(etagheader!=null)
        	{
        	headerstring=etagheader.getValue();
        	}
        	if(plcheader!=null)
        	{
        		// Stored on the shared event object so the found, loaded, not-found and closed
        		// callbacks carry it.
        		adeventresponse.setNetworkIdent(plcheader.getValue());
        	}
        	
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(httpResponse.getEntity().getContent()));
            try {
                String line = null;
                sb = new StringBuffer("");            
                // Each line gets the platform separator appended, so a non-empty body always ends
                // with one.
                String NL = System.getProperty("line.separator");
                while ((line = in.readLine()) != null) {
                    sb.append(line + NL);
                }
            } finally {
                in.close();
            }
            response = new WebServiceResponse(sb.toString(),statuscode,headerstring);
            return response;
           	
        } catch (ClientProtocolException e) {
        	e.printStackTrace(); 
        } catch (IOException e) {
            System.err.println("Network I/O error - "+ e);
            try {
        	if(e.getMessage().length()>0)
        	{
        	return new WebServiceResponse("",localerror,e.getMessage());
        	}
        	else{
        	return new WebServiceResponse("",localerror,"");
        	}
            } catch (Exception e2) {
            	e2.printStackTrace();
            	return null;
            }
        } catch (Exception e) { 
        	e.printStackTrace();
        }
        
        // Reached only after a ClientProtocolException or a non-I/O exception.
        try {
			response = new WebServiceResponse("",localerror,"");
		} catch (Exception e) {
			e.printStackTrace();
		}
        return response;
    }

    @Override
    protected void onPostExecute(WebServiceResponse result) { 

		boolean isFanEnabled = fanManager.isFanEnabled();
		boolean isFanLast = fanManager.isFanLast();

        // A hit needs a 2xx status, a non-null non-empty body, and no localerror marker. For
        // example, 204 with an empty body goes to the miss branch, and so does a 200 whose body
        // read failed, because that result carries 5000.
        if(statuscode >= 200 && statuscode < 300 && result != null && result.responseString != null && result.responseString.length() != 0 && result.responseStatusCode !=localerror)
            {
	            try {
					JSONObject resobj=new JSONObject(result.responseString);
							
					// optString returns an empty string for a missing key, so a reply without
					// "status" counts as a miss.
					String status=resobj.optString("status");
					if(!status.equals("success"))
					{
						resetAdView();
						fireOnAdNotFound(adeventresponse);
					}
					else
					{
						JSONObject dataobj=resobj.optJSONObject("data");
						if(dataobj==null)
						{
							resetAdView();
							fireOnAdNotFound(adeventresponse);
						}
						else
						{
							//---------------------------------------------------------------------------------
							// Ad Found Main Block
							//---------------------------------------------------------------------------------
							if (null != CoronaAds.adlistener) {
								(new ApiBeaconTask(CoronaAds.APPKEY, placementId, "found")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
									DeviceInfo.getInstance(mContext).getDeviceInfoString());
								// The found beacon and callback fire before the size is parsed.
								// Any exception from here on is only printed, so onAdFound can
								// fire without a following onAdLoaded.
								CoronaAds.adlistener.onAdFound(adeventresponse);
							}
							// getString throws if "size" is missing, and a value without an "x"
							// leaves hwvals too short; both end in the catch below.
							sizestr=dataobj.getString("size");
							String[] hwvals=sizestr.split("x");
							adwidth=Integer.parseInt(hwvals[0]);
							adheight=Integer.parseInt(hwvals[1]);
							
							
							
							String content=dataobj.optString("content");
							RelativeLayout.LayoutParams layoutParams;
							// adtype is set by CoronaAdView.setLayout, which must have run before
							// a load; otherwise it is null and this comparison throws.
							if(adView.adtype.equals("INTERSTITIAL_AD"))
							{
								RelativeLayout.LayoutParams webparams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
								adView.getAdWebView().setLayoutParams(webparams);
								
							}
							else if (adView.adtype.equals("BANNER_AD")){
								layoutParams=(RelativeLayout.LayoutParams) adView.getAdWebView().getLayoutParams();
								
								// Banners get a fixed 320x50 dp web view whatever size the reply
								// gives; at density 2.0 that is 640x100 pixels.
								layoutParams.width=(int) (320* Utils.metrics.density);
								layoutParams.height=(int) (50* Utils.metrics.density);

								// The view's own layout params are cast to the type of this root
								// child, matching the type setLayout chose for the same parent.
								adView.mainview=(ViewGroup) ((ViewGroup) adView.mActivity
										        .getWindow().getDecorView()
										        .findViewById(android.R.id.content)).getChildAt(0);

						        if(adView.mainview instanceof RelativeLayout)
								    {

								        layoutParams=(RelativeLayout.LayoutParams) adView.getLayoutParams();
								        
										// Only the "top" placement is adjusted here, with a
										// status-bar-height top margin unless full screen. Other
										// placements keep what setLayout set.
										if(adView.adPlacement.equals("top"))
										{

											layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
											if(!CoronaAds.isFullScreen())
												{
												layoutParams.setMargins(0, Utils.getStatusBarHeight(), 0, 0);
												}
											else
												{
												layoutParams.setMargins(0, 0, 0, 0);
												}

										}
								    }

						        else if(adView.mainview instanceof LinearLayout)
								    {

							            LinearLayout.LayoutParams layoutParamslin=(LinearLayout.LayoutParams) adView.getLayoutParams();

										if(adView.adPlacement.equals("top"))
										{

											layoutParamslin.gravity=Gravity.TOP|Gravity.CENTER_HORIZONTAL;

											if(!CoronaAds.isFullScreen())
												{
												layoutParamslin.setMargins(0, Utils.getStatusBarHeight(), 0, 0);
												}
											else
												{
												layoutParamslin.setMargins(0, 0, 0, 0);
												}
										}

								    }

							        else if(adView.mainview instanceof FrameLayout)
								    {

								        FrameLayout.LayoutParams flayoutParams=(FrameLayout.LayoutParams) adView.getLayoutParams();

								        if(adView.adPlacement.equals("top"))
										{

								        	flayoutParams.gravity=Gravity.TOP|Gravity.CENTER_HORIZONTAL;

											if(!CoronaAds.isFullScreen())
												{
												flayoutParams.setMargins(0, Utils.getStatusBarHeight(), 0, 0);
												}
											else
												{
												flayoutParams.setMargins(0, 0, 0, 0);
												}
										}

								    }
								
							}
							else
							{
								if(adwidth<Utils.wdp)
								{
								layoutParams=(RelativeLayout.LayoutParams) adView.getAdWebView().getLayoutParams();
								}
							}
							
							//Set up Ad Close Image placement
							
							RelativeLayout.LayoutParams	layoutParamsClose=(RelativeLayout.LayoutParams) adView.getAdCloseView().getLayoutParams();
							// The close button is pinned to the web view's right edge by the id
							// assigned in CoronaAdView.init, and to the top of the ad view.
							layoutParamsClose.addRule(RelativeLayout.ALIGN_RIGHT,adView.getAdWebView().getId()); 
							layoutParamsClose.addRule(RelativeLayout.ALIGN_PARENT_TOP);	
							
							
							
							CoronaAds.jsonresstring=content;
							adView.setVisibility(View.VISIBLE);
							adView.bringToFront();
							adView.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
							// The content is kept in CoronaAds.jsonresstring and then loaded as
							// HTML.
							adView.getAdWebView().loadData(CoronaAds.jsonresstring, "text/html", "");
							
							// After 2000 ms the close button appears, but only if the view is
							// still visible and showClose is set, so closing or resetting within
							// that time keeps it hidden. The one-second ticks do nothing.
							bottomclosetimer=new CountDownTimer(2000,1000){

								@Override
								public void onFinish() {
								if(adView!=null)
								{
									if(adView.getVisibility()==View.VISIBLE
										&&adView.getShowClose())
									{
										adView.getAdCloseView().setVisibility(View.VISIBLE);
										adView.getAdCloseView().bringToFront();
									}
									
								}
									
								}

								@Override
								public void onTick(long millisUntilFinished) {
									
								}
								
							};
							bottomclosetimer.start();
						
							// The delivery beacon and onAdLoaded come after the content is loaded
							// and the close timer started.
							if (null != CoronaAds.adlistener) {
								(new ApiBeaconTask(CoronaAds.APPKEY, placementId, "delivery")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
									DeviceInfo.getInstance(mContext).getDeviceInfoString());
								CoronaAds.adlistener.onAdLoaded(adeventresponse);
							}
						}
					}
				        
	            } catch (Exception e) {
	            	e.printStackTrace();
	            } 
            }
            else 
            {
				// In the miss branch, a network ad is shown when it is enabled and configured to
				// run last and the placement config has a non-empty fan_placement_id. Every other
				// case goes to fireOnAdNotFound.
				resetAdView();
				//---------------------------------------------------------------------------------
				// Ad Not Found Main Block
				//---------------------------------------------------------------------------------
				// Ad.json missed. Need to see if FAN will show an ad.
				//---------------------------------------------------------------------------------
				Log.w(LOG_IDENT, "ad.json failed - looking for fan");
				if(isFanEnabled && isFanLast) {
					Log.w(LOG_IDENT, "fan is there and fan is last");
					JSONObject placeConfig = Placements.getInstance().get(placementId);
					if (null == placeConfig || placeConfig.optString("fan_placement_id").length() == 0) {
						Log.w(LOG_IDENT, "no place config or no fan placement - not calling fan");
						fireOnAdNotFound(adeventresponse);
					} else {
						Log.w(LOG_IDENT, "fan is there - calling it");

						CoronaAds.showFanAd(Placements.getInstance().get(placementId));
					}
				} else {
					Log.w(LOG_IDENT, "no fan or already tried - not found");
					fireOnAdNotFound(adeventresponse);
				}
				
           }
            

        
    }
}


/**
 * Result of one request: the body, the status (or localerror), and either the ETag value or an I/O
 * error message.
 */
private class WebServiceResponse {
	public String responseString;
	public int responseStatusCode;
	public String responseHeader;
	
    public WebServiceResponse(String responseString, int statusCode,String resHeader) {
    	responseHeader=resHeader;
        this.responseString = responseString;
        this.responseStatusCode = statusCode;
    }
}
}
