/* Stand-in for Google Mobile Ads (not served here): shows no ads and lets the app's own paths run. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
