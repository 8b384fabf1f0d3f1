/* Stand-in for Google Mobile Ads (not served here): shows no ads and lets the app's own paths run. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** An empty view: loadAd answers onAdFailedToLoad, as a real banner does without a network. */
public final class AdView extends View {
    private String adUnitId;
    private AdListener adListener;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
        if (adListener != null) {
            // The callback runs before loadAd returns; the library's callback comes later, after
            // loadAd has returned.
            adListener.onAdFailedToLoad(new LoadAdError(3, "No ad config."));
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
