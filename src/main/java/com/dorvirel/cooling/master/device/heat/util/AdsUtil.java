/*
 * Builds native express ads held in NativeExpressAdViewContainer objects and loads them one after
 * another, so each request starts only once the previous ad has loaded or failed. A caller fills a
 * list with createAndAddAdsToList, then setUpAndLoadNativeExpressAds sizes every view on the UI
 * queue and starts loadNativeExpressAd at index 0, which walks the list by recursion from each
 * ad's callbacks. The callback object is held through a weak reference and receives either the
 * list index or an adapter position from getAdapterPosition. The remaining arithmetic methods map
 * list items to ad slots for an adapter that interleaves ads at a fixed distance.
 */
package com.dorvirel.cooling.master.device.heat.util;

import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import java.lang.ref.WeakReference;
import java.util.List;

import org.jetbrains.annotations.Contract;

public class AdsUtil {
    private static final String TAG = AdsUtil.class.getSimpleName();

    /**
     * Replaced on every setUpAndLoadNativeExpressAds call, so only the latest callback is
     * notified; being weak, it does not keep the caller alive, and a collected caller just stops
     * receiving positions.
     */
    private WeakReference<IOnAdListener> iOnAdListenerSWr;

    public AdsUtil() {
    }

    /**
     * Registers four fixed test device ids on the given builder and returns that same builder so
     * callers can keep chaining; loadAd routes every request through here.
     */
    public static AdRequest.Builder addTestDev(AdRequest.Builder adRequestB) {
        return adRequestB
                .addTestDevice("E7F233786FA09BFD594AFBFD97D6A375")
                .addTestDevice("A93E960EEC77F27971EACF2DD9B7A3D6")
                .addTestDevice("743BA067A8BB750F025C11F3FC601029")
                .addTestDevice("F17D9612BB63D29D9348F5F10D6F18D2");
    }

    public interface IOnAdListener {
        void onAdLoadedAtPosition(int position);
    }

    /**
     * Width arrives in pixels and is turned into dp for AdSize, e.g. 720 px at density 2.0 gives
     * 360; the height is passed through unchanged. The caller's listener is attached before the
     * request is made.
     */
    public void setupAndLoadNativeAdASync(NativeExpressAdViewContainer nativeExpressAdViewContentHolder, int adWidth, int adHeight, String adUnitId, AdListener adListener) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        AdSize adSize = new AdSize((int) (adWidth / density), adHeight);
        nativeExpressAdViewContentHolder.getNativeExpressAdView().setAdSize(adSize);
        nativeExpressAdViewContentHolder.getNativeExpressAdView().setAdUnitId(adUnitId);
        nativeExpressAdViewContentHolder.getNativeExpressAdView().setAdListener(adListener);

        loadAd(nativeExpressAdViewContentHolder);
    }

    /**
     * The -2 values for adPosition and totalItemsCount tell onAdLoaded to report plain list
     * indexes instead of mapped adapter positions.
     */
    public AdsUtil setUpAndLoadNativeExpressAds(final List<NativeExpressAdViewContainer> nativeExpressAdViewList, final int adWidth, final int adHeight, final String adUnitId, final IOnAdListener iOnAdListener) {
        final int adPosition = -2;
        final int totalItemsCount = -2;
        return setUpAndLoadNativeExpressAds(nativeExpressAdViewList, adWidth, adHeight, adPosition, adUnitId, totalItemsCount, iOnAdListener);
    }

    public AdsUtil setUpAndLoadNativeExpressAds(final List<NativeExpressAdViewContainer> nativeExpressAdViewList, final int adWidth, final int adHeight, final int adPosition, final String adUnitId, final int totalItemsCount, final IOnAdListener iOnAdListener) {

        // Set before the empty check, so even an empty list replaces the previous callback; with
        // no views nothing is posted and no callback ever fires.
        this.iOnAdListenerSWr = new WeakReference<>(iOnAdListener);
        if (nativeExpressAdViewList.size() > 0) {
            NativeExpressAdViewContainer nativeExpressAdViewContentHolder = nativeExpressAdViewList.get(0);
            // Posting on the first view defers sizing and loading to that view's message queue,
            // and the list is read inside run, so entries added or removed before it runs are
            // included or skipped.
            nativeExpressAdViewContentHolder.getNativeExpressAdView().post(new Runnable() {
                @Override
                public void run() {
                    float density = Resources.getSystem().getDisplayMetrics().density;
                    for (int i = 0; i < nativeExpressAdViewList.size(); i++) {
                        NativeExpressAdViewContainer nativeExpressAdViewContentHolder = nativeExpressAdViewList.get(i);
                        AdSize adSize = new AdSize((int) (adWidth / density), adHeight);
                        nativeExpressAdViewContentHolder.getNativeExpressAdView().setAdSize(adSize);
                        nativeExpressAdViewContentHolder.getNativeExpressAdView().setAdUnitId(adUnitId);
                    }
                    // Starts the sequential chain at index 0; the later ads are requested from the
                    // callbacks of the ad before them.
                    loadNativeExpressAd(nativeExpressAdViewList, 0, adPosition, totalItemsCount);
                }
            });
        }
        return this;
    }

    /**
     * Ends when index passes the last entry. Each visited view gets a fresh listener that replaces
     * any listener set earlier, so setupAndLoadNativeAdASync listeners are lost for views loaded
     * through here.
     */
    private void loadNativeExpressAd(final List<NativeExpressAdViewContainer> adViewList, final int index, final int adPosition, final int totalItemsCount) {
        if (index >= adViewList.size()) {
            return;
        }

        Object item = adViewList.get(index);
        // A null entry fails this instanceof check and reaches the ClassCastException branch,
        // which stops the chain.
        if (item instanceof NativeExpressAdViewContainer) {
            final NativeExpressAdViewContainer adView = (NativeExpressAdViewContainer) item;

            // Set an AdListener on the NativeExpressAdView to wait for the previous Native Express ad to finish loading before loading the next ad in the items list.
            adView.getNativeExpressAdView().setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();


                    // The loaded flag is stored on the container so adapters can tell filled slots
                    // from empty ones.
                    adView.setAdLoaded(true);

                    if (iOnAdListenerSWr != null) {
                        IOnAdListener iOnAdListener = iOnAdListenerSWr.get();
                        if (iOnAdListener != null) {
                            if (adPosition == -2 && adPosition == -2) {          /* adPosition == -2 means no adapter position is given, so report the ad index */
                                iOnAdListener.onAdLoadedAtPosition(index);
                            } else {
                                /** notify the container view about the loaded ad's actual position  */

                                int newPosition = getAdapterPosition(totalItemsCount, adViewList.size(), adPosition, index);
                                // A negative mapping is only logged, and later ads in the list
                                // still load.
                                if (newPosition > -1) {
                                    // Example: 20 items, 3 ads, distance 5, ad index 1 maps to
                                    // 5*2-1 = 9.
                                    iOnAdListener.onAdLoadedAtPosition(newPosition);
                                } else {
                                    Log.d(TAG, "onAdLoaded: total: " + totalItemsCount + ", adsCount: " + adViewList.size() + ", adPosition: " + adPosition + ", adNumber: " + index + " > " + getAdapterPosition(totalItemsCount, adViewList.size(), adPosition, index));
                                }
                            }
                        } else {
                            Log.d(TAG, "onAdLoaded: iOnAdListener");
                        }
                    } else {
                        Log.d(TAG, "onAdLoaded: iOnAdListener");
                    }
                    // Load the next Native Express ad in the items list.
                    loadNativeExpressAd(adViewList, index + 1, adPosition, totalItemsCount);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.e("MainActivity", "The previous Native Express ad failed to load. Attempting to load the next Native Express ad in the items list. " + errorCode);
                    // A failure only clears the flag and moves on, so one bad ad never blocks the
                    // ones after it.
                    adView.setAdLoaded(false);
                    /** Load the next Native Express item ad.*/
                    loadNativeExpressAd(adViewList, index + 1, adPosition, totalItemsCount);
                }
            });
            // Load the Native Express ad.
            loadAd(adView);
        } else {
            throw new ClassCastException("Expected item at index " + index + " to be a Native Express ad.");
        }


    }

    /**
     * Each call builds a new request, so repeating it on the same view issues another load.
     */
    public void loadAd(NativeExpressAdViewContainer nativeExpressAdViewContentHolder) {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        AdRequest adRequest = addTestDev(adRequestBuilder).build();
        nativeExpressAdViewContentHolder.getNativeExpressAdView().loadAd(adRequest);
    }

    /**
     * Clearing first makes repeated calls replace the containers instead of appending;
     * adsToDisplay of zero or less leaves the list empty.
     */
    public void createAndAddAdsToList(FragmentActivity activity, List<NativeExpressAdViewContainer> nativeExpressAdViewList, int adsToDisplay) {
        nativeExpressAdViewList.clear();
        for (int i = 0; i < adsToDisplay; i++) {
            NativeExpressAdView adView = new NativeExpressAdView(activity);
            nativeExpressAdViewList.add(new NativeExpressAdViewContainer(adView)); //create container for native view
        }
    }

    /**
     * check whether current Ad is expected to be shown or not
     */
    public int getAdPosition(int totalItemCountInList, int totalTypeNeedToBeShown, int adStart, int typeCount) {
        // Passes isForPosition true, so only item counts that land exactly on a slot produce a
        // number. A hit is accepted only if it does not exceed adStart; otherwise -1 means no ad
        // here.
        int result = calAds(totalItemCountInList, totalTypeNeedToBeShown, typeCount, true);
        if (result != -1) {
            if (result <= adStart) {
                return result;
            }
        }
        return -1;
    }

    public int getAlreadyShownAdCount(int totalItemCountInList, int totalTypeNeedToBeShown, int adStart, int typeCount) {
        // Uses the counting mode, which never yields -1, and caps the result at adStart, e.g.
        // result 4 with adStart 3 returns 3.
        int result = calAds(totalItemCountInList, totalTypeNeedToBeShown, typeCount, false);
        if (result != -1) {
            if (result <= adStart) { /*to be displayed*/
                return result;
            } else {
                return adStart; /* hidden ads*/
            }
        } else {
            return adStart;     /* hidden ads*/
        }
    }

    /**
     * @param isForPosition          if it's for position then consider normal direction other wise flip it
     */

    @Contract(pure = true)
    private int calAds(int totalItemCountInList, int totalTypeNeedToBeShown, int typeCountDistance, boolean isForPosition) {
        // Counts one past the item index as the distance travelled. Example with distance 5: items
        // 9 gives 10, returning 2 in both modes; items 10 gives 11, returning -1 for position but
        // 2 for counting. A distance below 1 yields -1 or 0.
        int result = 0;

        if (typeCountDistance < 1) {
            if (isForPosition) {
                result = -1;
            } else {
                result = 0;
            }
        } else {
            int totalTraveled = totalItemCountInList + 1;
            if (totalTraveled >= typeCountDistance) {
                if ((totalTraveled % typeCountDistance != 0) && isForPosition) {
                    result = -1;
                } else {
                    result = totalTraveled / typeCountDistance;
                }
            } else {
                // Before the first full distance an ad counts only when travelled equals
                // totalTypeNeedToBeShown, giving 1; otherwise position mode returns -1 and
                // counting mode 0.
                if (isForPosition) {
                    if ((totalTraveled == totalTypeNeedToBeShown)) {
                        result = 1;
                    } else {
                        result = -1;
                    }
                } else {
                    if ((totalTraveled == totalTypeNeedToBeShown)) {
                        result = 1;
                    } else {
                        result = 0;
                    }
                }
            }
        }
        return result;
    }

    public int calculateAdsCount(int listSize, int adDistance) {
        if (adDistance < 2) {
            return 0;
        } else if (listSize >= adDistance) {
            // The float division is truncated by the cast, e.g. 10 items with distance 5 gives
            // 10/4 = 2.5, returned as 2.
            return (int) ((float) listSize / (adDistance - 1)); /* here -1 is because there will be one from first, we've to consider it */
        } else if (listSize > 0) {
            // A non-empty list shorter than the distance still gets a single ad.
            return (1);
        } else {
            return 0;
        }
    }

    public int getAdapterPosition(int itemCount, int adCount, int adDistance, int numberOfAd) {
        // Rejects ad indexes outside 0..adCount-1 and lists of fewer than two items.
        if (numberOfAd < 0 || numberOfAd >= adCount || itemCount < 2) {
            return -1;
        } else {
            if (adDistance >= itemCount && adCount == 1) {   // if only one ad and item total is less than distance
                // A lone ad in a list no longer than the distance goes on the last item, e.g. 4
                // items, distance 5 gives position 3.
                return itemCount - 1;
            } else {
                int res = adDistance * (numberOfAd + 1) - 1;
                if (res >= itemCount) {
                    // A slot past the end is reported as -1, e.g. ad index 3 with distance 5 in 12
                    // items gives 19.
                    return -1;
                } else {
                    return res;
                }
            }
        }
    }
}
