// Stand-in for the ad network SDK (com.facebook.ads): a full screen ad. Once loaded, show() puts a
// plain labelled dialog on screen and logs an impression; the user closing it tells the listener.
package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

public class InterstitialAd implements Ad {
	private final Context context;
	private final String placementId;
	private InterstitialAdListener adListener;
	private ImpressionListener impressionListener;
	private boolean loaded = false;
	private Dialog dialog;

	public InterstitialAd(Context context, String placementId) {
		this.context = context;
		this.placementId = placementId;
	}

	public void setAdListener(InterstitialAdListener listener) {
		adListener = listener;
	}

	public void setImpressionListener(ImpressionListener listener) {
		impressionListener = listener;
	}

	public void loadAd() {
		Network.load(this, placementId, adListener, new Runnable() {
			public void run() {
				loaded = true;
			}
		});
	}

	public boolean isAdLoaded() {
		return loaded;
	}

	public boolean show() {
		TextView label = new TextView(context);
		label.setText("Network interstitial " + placementId);
		dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(label);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				if (adListener != null) {
					adListener.onInterstitialDismissed(InterstitialAd.this);
				}
			}
		});
		dialog.show();
		if (impressionListener != null) {
			Network.post(new Runnable() {
				public void run() {
					impressionListener.onLoggingImpression(InterstitialAd.this);
				}
			});
		}
		return true;
	}

	// Takes the ad off the screen without telling the listener, as a destroyed ad calls nothing back.
	public void destroy() {
		adListener = null;
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
