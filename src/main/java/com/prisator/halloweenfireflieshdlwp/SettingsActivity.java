/*
 * Shows the preference screen from R.xml.settings and requests an interstitial ad each time the
 * activity is created.
 */
package com.prisator.halloweenfireflieshdlwp;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class SettingsActivity extends PreferenceActivity {
	private InterstitialAd interstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
		interstitial.setAdListener(new AdListener() {
	        // The ad is shown as soon as loading completes, on top of the settings.
	        public void onAdLoaded() {
	        	interstitial.show();
	            super.onAdLoaded();
	        }

	    });
		
	
	}

}
