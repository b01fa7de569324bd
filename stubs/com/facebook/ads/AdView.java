// Stand-in for the ad network SDK (com.facebook.ads): a banner view. Once loaded it shows a plain
// labelled bar, and logs an impression when it is on screen.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdView extends RelativeLayout implements Ad {
	private final String placementId;
	private final int height;
	private AdListener adListener;
	private ImpressionListener impressionListener;

	public AdView(Context context, String placementId, AdSize size) {
		super(context);
		this.placementId = placementId;
		this.height = (int) (size.height * context.getResources().getDisplayMetrics().density);
	}

	// This stand-in never refreshes a banner.
	public void disableAutoRefresh() {
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void setImpressionListener(ImpressionListener listener) {
		impressionListener = listener;
	}

	public void loadAd() {
		Network.load(this, placementId, adListener, new Runnable() {
			public void run() {
				TextView label = new TextView(getContext());
				label.setText("Network ad " + placementId);
				label.setTextColor(Color.WHITE);
				label.setBackgroundColor(Color.rgb(24, 90, 160));
				addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, height));
				if (isAttachedToWindow() && impressionListener != null) {
					Network.post(new Runnable() {
						public void run() {
							impressionListener.onLoggingImpression(AdView.this);
						}
					});
				}
			}
		});
	}

	public void destroy() {
		removeAllViews();
	}
}
