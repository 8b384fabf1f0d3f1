/* Stand-in for Google Mobile Ads (not served here): shows no ads and lets the app's own paths run. */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
