// Stand-in for Google Mobile Ads, whose served versions lack what the app calls: those members
// only. Initialization completes at once; an AdView is a plain grey box that reports it loaded.
package com.google.android.gms.ads;

public final class AdSize {
    private AdSize() {}

    public static AdSize getInlineAdaptiveBannerAdSize(int width, int maxHeight) { return new AdSize(); }
}
