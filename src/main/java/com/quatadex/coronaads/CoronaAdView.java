/*
 * Container that shows an ad: a web view for the ad HTML, a small close image laid over it, and
 * the AdLoader that fills them. init builds the children. setLayout must run once before a load:
 * it records type and placement, sizes and positions this view for the activity's root layout, and
 * adds it there invisible. AdLoader later reads those fields and casts the layout params to the
 * same parent type. Clicking the visible close image hides the view, notifies the listener and
 * resets the web view; destroy also removes the children and drops the web view.
 */
package com.quatadex.coronaads;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class CoronaAdView extends RelativeLayout {
	Context mContext;
	Activity mActivity;
	/**
	 * Shared counter starting at 1234, so each web view gets a distinct id that the close button's
	 * ALIGN_RIGHT rule can refer to.
	 */
	static int webid=1234;
	String adPlacement="";
	Adwebview adwebview;
	AdCloseView adCloseview;
	String placement;
	AdLoader loader;
	ViewGroup mainview;
	String adtype;
	boolean fullscreen;
	boolean showclose;

	public CoronaAdView(Context context,Activity act,String placementId) {
		super(context);

		mContext=context;
		mActivity=act;
		placement=placementId;
		
		init();
	}
	
	public void init()
	{

		adwebview=new Adwebview(mActivity);
		// Remote web debugging is turned on only on KitKat or later and only for a debuggable app.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT
			&& (mActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
		{
			adwebview.setWebContentsDebuggingEnabled(true);
		}
		adwebview.setId(webid++);
		addView(adwebview);
		adwebview.getSettings().setJavaScriptEnabled(true);
		adwebview.getSettings().setLoadsImagesAutomatically(true);
		adCloseview=new AdCloseView(mContext,this);
		// The close image is a 25 dp square, e.g. 75 pixels at density 3.
		RelativeLayout.LayoutParams closeparams=new RelativeLayout.LayoutParams((int) (25* Utils.metrics.density),(int) (25* Utils.metrics.density));
		adCloseview.setLayoutParams(closeparams);
		addView(adCloseview);
        // The loader is created last because its constructor keeps this view, whose children must
        // already exist.
        loader=new AdLoader(mContext,this);
        setBackgroundColor(Color.TRANSPARENT);
	}
	public void reset()
	{
		if(adwebview!=null)
		{
			adwebview.clearHistory();
			adwebview.clearCache(true);
			// Loading a blank page clears the shown ad while keeping the web view usable for the
			// next load.
			adwebview.loadUrl("about:blank");
			adwebview.freeMemory();
		}
	}
	public void destroy()
	{
		this.reset();
		removeAllViews();
		if(adwebview!=null)
		{
			adwebview.destroy();
		}
		// After destroy, getAdWebView returns null.
		adwebview=null;
	}
	public void setLayout(PrepareAdOptions layoutOptions)
	{
			adPlacement=layoutOptions.getAdPosition();
			adtype=layoutOptions.getAdType();
			fullscreen=layoutOptions.getIsFullScreen();
					
			
			
			// The first child of the activity's content frame is the parent. If it is not a
			// Relative, Linear or Frame layout, no layout params are set, but the view is still
			// added to it.
			mainview=(ViewGroup) ((ViewGroup) mActivity
			        .getWindow().getDecorView()
			        .findViewById(android.R.id.content)).getChildAt(0);
			
			 RelativeLayout.LayoutParams layoutParams;
			 LinearLayout.LayoutParams layoutParamslin;
		        if(mainview instanceof RelativeLayout)
		        {
		        	Log.d("CoronaAds", "layout type is   RelativeLayout");
		        	
		        	// Interstitials fill the parent. Other types wrap their content and are placed
		        	// by adPlacement as top, bottom, center or random; any other value keeps the
		        	// default position.
		        	if(adtype.equals("INTERSTITIAL_AD"))
					{
						layoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
						
					}
		        	else
		        	{
						layoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

		        	
						if(adPlacement.equals("top"))
						{
							
							layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
							// The status-bar margin depends on the global CoronaAds.isFullScreen()
							// flag, not on the fullscreen field read above.
							if(!CoronaAds.isFullScreen())
								{
								layoutParams.setMargins(0, Utils.getStatusBarHeight(), 0, 0);
								}
						}
						else if(adPlacement.equals("bottom"))
						{
							layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
							layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						}
						else if(adPlacement.equals("center"))
						{
							layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

						}
						else if(adPlacement.equals("random"))
						{
				        	int rndYpos = getRandomCenterY();
				        	Log.w("CoronaAds", "RelativeLayout; placement is random - " + rndYpos);
				        	layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				        	// setY places the top edge at the random pixel offset, independent of
				        	// the layout rules.
				        	setY(rndYpos);
						}
		        	}
		        	setLayoutParams(layoutParams);
		        }
		        else if(mainview instanceof LinearLayout)
		        {
		        	
		        	Log.d("CoronaAds", "layout type is   LinearLayout");
		        	
		        	if(adtype.equals("INTERSTITIAL_AD"))
					{
						layoutParamslin=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
						
					}
		        	else
		        	{
						layoutParamslin=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

		        	
						if(adPlacement.equals("top"))
						{
							
							layoutParamslin.gravity=Gravity.TOP|Gravity.CENTER_HORIZONTAL;

							
							 if(!CoronaAds.isFullScreen())
							 {
								 layoutParamslin.setMargins(0, Utils.getStatusBarHeight(), 0, 0);
							 }
						}
						else if(adPlacement.equals("bottom"))
						{
							layoutParamslin.gravity=Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
						}
						else if(adPlacement.equals("center"))
						{
							layoutParamslin.gravity=Gravity.CENTER;

						}
						
						else if(adPlacement.equals("random"))
						{
				        	int rndYpos = getRandomCenterY();
				        	Log.w("CoronaAds", "LinearLayout; placement is random - " + rndYpos);
				        	layoutParamslin.gravity=Gravity.CENTER_HORIZONTAL;
				        	setY(rndYpos);
						}
		        	}
		        	setLayoutParams(layoutParamslin);
		        }
		        else if(mainview instanceof FrameLayout)
		        {
		        	Log.d("CoronaAds", "layout type is   FrameLayout");
		        	
		        	FrameLayout.LayoutParams flayoutParams;
		        	
		        	if(adtype.equals("INTERSTITIAL_AD"))
					{
		        		flayoutParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
						
					}
		        	else
		        	{
						flayoutParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);

		        	
						if(adPlacement.equals("top"))
						{
							flayoutParams.gravity=Gravity.TOP|Gravity.CENTER_HORIZONTAL;

							 if(!CoronaAds.isFullScreen())
							 {
								flayoutParams.setMargins(0, Utils.getStatusBarHeight(), 0, 0);
							 }
						}
						else if(adPlacement.equals("bottom"))
						{
							flayoutParams.gravity=Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
						}
						else if(adPlacement.equals("center"))
						{
							flayoutParams.gravity=Gravity.CENTER;

						}
						else if(adPlacement.equals("random"))
						{
				        	int rndYpos = getRandomCenterY();
				        	
				        	flayoutParams.gravity=Gravity.CENTER_HORIZONTAL;
				        	setY(rndYpos);
						}
		        	}
		        	setLayoutParams(flayoutParams);
		        }
			
			// These are the web view's params inside this view; AdLoader later resizes banner web
			// views to 320x50 dp.
			if(adtype.equals("INTERSTITIAL_AD"))
			{
				 layoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
				adwebview.setLayoutParams(layoutParams);
			}
			else
			{
				 layoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				adwebview.setLayoutParams(layoutParams);
				adwebview.setBackgroundColor(Color.TRANSPARENT);
			}
			    
	
			// The view stays invisible until AdLoader shows a loaded ad. Calling setLayout a
			// second time would add a view that already has a parent, which Android rejects.
			mainview.addView(this);
			setVisibility(View.INVISIBLE);
	}

	// Random vertical position between 25px from the top and 25px from the bottom
	private int getRandomCenterY()
	{
    	// With heightPixels 1920 the result falls between 25 and 1894, since Math.random is below
    	// 1 and the cast truncates.
    	int maxRndY = Utils.metrics.heightPixels - 25;
    	int minRndY = 25;
		return (int) (minRndY + (Math.random() * (maxRndY - minRndY)));
	}

	public Adwebview getAdWebView()
	{
		return adwebview;
	}
	public AdCloseView getAdCloseView()
	{
		return adCloseview;
	}
	public Activity getActivity()
	{
		return mActivity;
	}
	public String getPlacementId() {
		return placement;
	}

	public void setPlacement(String placementId)
	{
		if(loader!=null)
		{
			loader.setPlacement(placementId);
		}
	}
	public boolean getShowClose()
	{
		return showclose;
	}
	/**
	 * Must be true before the 2-second timer in AdLoader ends for the close image to appear.
	 */
	public void setShowClose(boolean isclose)
	{
		showclose=isclose;
	}
	/**
	 * Close button whose image is decoded from Utils.closeimagestr; it starts invisible, and
	 * clicks act only while it is visible.
	 */
	public class AdCloseView extends ImageView{

		Context ctx;
		CoronaAdView adView;
		public AdCloseView(Context context,CoronaAdView MainadView) {
			super(context);
			
			ctx=context;
			
			Drawable closedrawable = new BitmapDrawable(
					getResources(),
					Utils.decodeBase64(Utils.closeimagestr));
			setBackgroundDrawable(closedrawable);
			setVisibility(View.INVISIBLE);
			adView=MainadView;
			setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if (v.getVisibility() == View.VISIBLE) {
	                    adView.setVisibility(View.GONE);
	                    if (null != CoronaAds.adlistener) {
	                    	// The closed event reuses the loader's shared event object, so it
	                    	// carries the placement and network ident from the load.
	                    	CoronaAds.adlistener.onAdClosed(loader.getAdEventResponse());
	                    }
	                    adView.reset();
	                }
					
				}
			});
					
		}
		
	}
	
	public class Adwebview extends WebView
	{
		public Adwebview(Context context) {
			super(context);
		}
		
		
	}
	
}
