// Stand-in for Google Mobile Ads' AdView: a plain empty view; no ad is ever loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /** Does nothing: no request is made and the listener is never called. */
    public void loadAd(AdRequest request) {
    }

    /** Does nothing: the stand-in holds nothing to release. */
    public void destroy() {
    }
}
