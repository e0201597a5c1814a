/*
 * Binds a preloaded native express ad view into a RecyclerView card. populateNativeAd takes the ad
 * view from any previous parent and moves it into the card. It marks both with one shared tag
 * object, so a later bind of the same ad to the same card is skipped. Every other bind empties the
 * card first, and the card stays empty when the container reports the ad as not loaded.
 */
package com.dorvirel.cooling.master.device.heat.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.dorvirel.cooling.master.device.heat.R;
import com.dorvirel.cooling.master.device.heat.util.NativeExpressAdViewContainer;


public class NativeExpressAdViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = NativeExpressAdViewHolder.class.getSimpleName();
    private View adCardView;

    public NativeExpressAdViewHolder(View view){
        super(view);
        // populateNativeAd casts this view to ViewGroup, so the layout must give this id to a
        // container view.
        adCardView = view.findViewById(R.id.ad_card_view);
    }


    public void populateNativeAd(NativeExpressAdViewContainer nativeExpressAdViewContainer){

        if(adCardView.getTag()!=null && nativeExpressAdViewContainer.getNativeExpressAdView().getTag()!=null){
            if(adCardView.getTag().equals(nativeExpressAdViewContainer.getNativeExpressAdView().getTag())){
                Log.d(TAG, "populateNativeAd: Ad Already populated");
                return;
            }
        }
        ViewGroup adCard = (ViewGroup) adCardView;

        if (adCard.getChildCount() > 0)
            adCard.removeAllViews();

        // Clean up the AdView parent.
        if (nativeExpressAdViewContainer.getNativeExpressAdView().getParent() != null) {
            ((ViewGroup) nativeExpressAdViewContainer.getNativeExpressAdView().getParent())
                    .removeView(nativeExpressAdViewContainer.getNativeExpressAdView());
        }


        if(nativeExpressAdViewContainer.isAdLoaded()){

        adCard.setVisibility(View.VISIBLE);
        adCard.addView(nativeExpressAdViewContainer.getNativeExpressAdView());
        // A fresh object tag, equal only to itself, pairs the card with the ad view it now holds.
        Object tag = new Object();
            adCard.setTag(tag);
            nativeExpressAdViewContainer.getNativeExpressAdView().setTag(tag);
    }
    }
}
