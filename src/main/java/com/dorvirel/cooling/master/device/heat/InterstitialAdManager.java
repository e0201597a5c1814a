/*
 * Decides when a full-screen interstitial ad from Google Mobile Ads may be fetched and shown. The
 * constructor reads from the app's remote config a JSON list of screen names plus three limits,
 * and it creates and starts loading the ad only when that list is non-empty. showAd shows a loaded
 * ad only for a listed screen that passes canShowInterstitialAds; showing it resets the session
 * count and saves the show time in default SharedPreferences. incrementSessionCount raises that
 * count, and each closed ad triggers loading the next one.
 */
package com.dorvirel.cooling.master.device.heat;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorvirel.cooling.master.device.heat.util.AdsUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;

public class InterstitialAdManager {

    private static final String TAG = InterstitialAdManager.class.getSimpleName();

    /**
     * Time of the last shown ad, in milliseconds, as read from Calendar.
     */
    private static final String INTERSTITIAL_ADS_LAST_SHOW_TIME = "interstitial_ads_time_count";
    /**
     * Sessions counted since the last shown ad; makeAdVisible resets it to 0.
     */
    private static final String INTERSTITIAL_ADS_SESSION_COUNT = "interstitial_ads_sessions_count";

    // frc keys
    private long interstitialAdsRequiredMinSessions;
    /**
     * Once the session count is above this value, the time gap is no longer checked.
     */
    private long interstitialAdsRequiredMaxSessions;
    /**
     * Minimum gap between two shown ads, in seconds; it is multiplied by 1000 when compared.
     */
    private long interstitialAdsRequiredMinTimeSeconds;

    /**
     * A raw list produced by Gson; contains() in showAd matches the JSON string entries against
     * screen names.
     */
    private ArrayList interstitialAdsScreens;

    private InterstitialAd mInterstitialAd;

    private SharedPreferences preferences;

    public InterstitialAdManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Any failure while parsing leaves interstitialAdsScreens null, so no ad object is created
        // and showAd always returns early.
        try {
            String json = ((CM) context.getApplicationContext()).getRemoteConfig().getString("interstitialAdsScreens");
            Log.i(TAG, "" + json);
            Gson gson = new Gson();
            interstitialAdsScreens = gson.fromJson(json, ArrayList.class);

            if (interstitialAdsScreens != null)
                Log.i(TAG, "screens length: " + interstitialAdsScreens.size());
        } catch (Exception ignored) {
        }

        interstitialAdsRequiredMinSessions = ((CM) context.getApplicationContext()).getRemoteConfig().getLong("interstitialAdsRequiredMinSessions");
        interstitialAdsRequiredMaxSessions = ((CM) context.getApplicationContext()).getRemoteConfig().getLong("interstitialAdsRequiredMaxSessions");
        interstitialAdsRequiredMinTimeSeconds = ((CM) context.getApplicationContext()).getRemoteConfig().getLong("interstitialAdsRequiredMinTimeSeconds");

        if (mInterstitialAd == null) {
            if (interstitialAdsScreens != null && interstitialAdsScreens.size() > 0) {
                mInterstitialAd = new InterstitialAd(context);
                mInterstitialAd.setAdUnitId(context.getString(R.string.interstitial_id));
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        // Load the next interstitial.
                        requestNewInterstitial();
                    }
                });
                requestNewInterstitial();
            }
        }
    }

    private void requestNewInterstitial() {
        // Loads only when the gate passes and no ad is already loading or loaded. Because
        // makeAdVisible resets the count to 0, with a non-zero minimum nothing new is fetched
        // until enough sessions have been counted again.
        if (canShowInterstitialAds() && !mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
            AdRequest adRequest = AdsUtil.addTestDev(new AdRequest.Builder()).build();
            mInterstitialAd.loadAd(adRequest);
            Log.i(TAG, "requestNewInterstitial: loading interstitial Ad");
        } else {
            Log.i(TAG, "requestNewInterstitial: not loading interstitial Ad");
        }

    }

    public void showAd(String screenPageName) {
        if (mInterstitialAd == null) {
            return;
        }

        // Unlisted screens return before any load request; only the name is logged.
        if (interstitialAdsScreens == null || !interstitialAdsScreens.contains(screenPageName)) {
            Log.i(TAG, screenPageName);
            return;
        }

        if (mInterstitialAd.isLoaded()) {
            // check canShow Interstitial Ads
            if (canShowInterstitialAds()) {
                makeAdVisible();
            }
        }

        // After a possible show, another load is requested, and requestNewInterstitial checks the
        // gate again.
        if (!mInterstitialAd.isLoading()) {
            requestNewInterstitial();
        }
    }

    /**
     * Example with min=2, max=5 and minTime=600: a count of 1 gives false, and a count of 6 gives
     * true regardless of time. A count of 3 with the last show 700 s ago gives 700000 > 600000,
     * which is true. If min and minTime are both 0, the result is always false.
     */
    private boolean canShowInterstitialAds() {
        Log.i(TAG, "Interstitial minSession " + interstitialAdsRequiredMinSessions +  ", MinTimeSec " + interstitialAdsRequiredMinTimeSeconds);
        Log.i(TAG, "Interstitial session count " + preferences.getInt(INTERSTITIAL_ADS_SESSION_COUNT, 0));

        Log.i(TAG, "interstitialAdsRequiredMinSessions " + interstitialAdsRequiredMinSessions);
        Log.i(TAG, "interstitialAdsRequiredMaxSessions " + interstitialAdsRequiredMaxSessions);
        Log.i(TAG, "interstitialAdsRequiredMinTimeSeconds " + interstitialAdsRequiredMinTimeSeconds);

        if (interstitialAdsRequiredMinSessions == 0 && interstitialAdsRequiredMinTimeSeconds == 0)
            return false;

        if (preferences.getInt(INTERSTITIAL_ADS_SESSION_COUNT, 0) < interstitialAdsRequiredMinSessions) {
            return false;
        }

        if (preferences.getInt(INTERSTITIAL_ADS_SESSION_COUNT, 0) > interstitialAdsRequiredMaxSessions) {
            return true;
        }

        // With no show saved the stored time defaults to 0, so the gap is the whole current clock
        // value and the time test passes.
        return Calendar.getInstance().getTimeInMillis() - preferences.getLong(INTERSTITIAL_ADS_LAST_SHOW_TIME, 0) > interstitialAdsRequiredMinTimeSeconds * 1000;
    }

    private void makeAdVisible() {

        Log.i(TAG, "makeAdVisible");
        // commit() writes the new time and count synchronously, before the ad is shown.
        preferences.edit()
                .putLong(INTERSTITIAL_ADS_LAST_SHOW_TIME, Calendar.getInstance().getTimeInMillis())
                .putInt(INTERSTITIAL_ADS_SESSION_COUNT, 0)
                .commit();
        mInterstitialAd.show();
    }

    public void incrementSessionCount() {
        // The default of -1 means the first call stores 0, not 1.
        preferences.edit().putInt(INTERSTITIAL_ADS_SESSION_COUNT, preferences.getInt(INTERSTITIAL_ADS_SESSION_COUNT, -1) + 1).commit();
    }
}
