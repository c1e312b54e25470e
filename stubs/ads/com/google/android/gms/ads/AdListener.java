// Stand-in for the ad service's listener (the real ad SDK is not rebuilt): only what
// SettingsActivity overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
