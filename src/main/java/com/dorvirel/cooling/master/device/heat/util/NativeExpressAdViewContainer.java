/*
 * Pairs an ad view with a loaded flag that callers set once loading finishes and read later. The
 * flag starts false, and only setAdLoaded changes it.
 */
package com.dorvirel.cooling.master.device.heat.util;

import android.support.annotation.NonNull;

import com.google.android.gms.ads.NativeExpressAdView;

public class NativeExpressAdViewContainer {

    private NativeExpressAdView nativeExpressAdView;
    private boolean isAdLoaded;

    public NativeExpressAdViewContainer(NativeExpressAdView nativeExpressAdView) {
        this.nativeExpressAdView = nativeExpressAdView;
    }

    @NonNull
    public NativeExpressAdView getNativeExpressAdView() {
        return nativeExpressAdView;
    }

    @NonNull
    public boolean isAdLoaded() {
        return isAdLoaded;
    }

    public void setAdLoaded(boolean adLoaded) {
        isAdLoaded = adLoaded;
    }
}
