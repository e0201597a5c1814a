package com.dorvirel.cooling.master.device.heat;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dorvirel.cooling.master.device.heat.auth.AuthManager;
import com.dorvirel.cooling.master.device.heat.auth.AuthResult;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Hosts the fragment back stack and one shared banner AdView that is moved into whichever
 * IAttachAd fragment is on top.
 */
public class MainActivity extends BaseActivity implements IAnimationSettings, IOnFragmentTransition, IPopBackStack {

    private static final String TAG = MainActivity.class.getName();
    private boolean animationEnabled;
    private String backStackTag;
    private int backStackMode;
    private AdView adView;
    private boolean adLoaded;
    private IAttachAd adFragment;
    private String pendingFragmentTag;

    /**
     * A view can have only one parent, so the banner is detached before it is re-added. Otherwise
     * addView throws IllegalStateException.
     */
    @Override
    public final void afterAddFragment(Fragment fragment)
    {
        if ((fragment instanceof IAttachAd))
        {
            if (adView.getParent() != null) {
                ((ViewGroup)adView.getParent()).removeView(adView);
            }
            // After recreation, pendingFragmentTag holds the top back-stack entry name, and only
            // the fragment with that tag gets the banner. The tag is cleared on the first match.
            // With no pending tag, every IAttachAd gets it.
            if (pendingFragmentTag == null || fragment.getTag() != null && fragment.getTag().equals(pendingFragmentTag)) {
                Log.i(TAG, "afterAddFragment attachAdView" + fragment.getTag());
                ((IAttachAd)fragment).attachAd(adView);
                pendingFragmentTag = null;
            }
        }
        Log.i(TAG, (new StringBuilder("afterAddFragment ")).append(fragment.getClass().getName()).append(" ( ").append(fragment.getTag()).append(")").toString());
    }

    /**
     * Records a target for the next back press only. POP_BACK_STACK_INCLUSIVE means land on the entry below the
     * tagged one. Both fields are reset once that back press has used them.
     */
    @Override
    public final void popBackStack(String tag, int mode)
    {
        backStackTag = tag;
        backStackMode = mode;
    }

    @Override
    public final void setIsAnimationEnable(boolean checked) {
        animationEnabled = checked;
    }

    @Override
    public final void beforeAddFragment(Fragment fragment) {
    }

    @Override
    public final void beforeRemoveFragment(Fragment fragment) {
        if (adView.getParent() != null) {
            ((ViewGroup)adView.getParent()).removeView(adView);
        }
    }

    /**
     * The top back-stack entry name is used as a fragment tag, so fragments must be added with a
     * tag equal to their back-stack name for the banner to follow.
     */
    @Override
    public final void afterRemoveFragment(Fragment fragment) {
        if ((fragment instanceof IAttachAd)) {
            if (adView.getParent() != null) {
                ((ViewGroup)adView.getParent()).removeView(adView);
            }
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                Fragment topFragment = getSupportFragmentManager().findFragmentByTag(getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName());
                if ((topFragment instanceof IAttachAd)) {
                    Log.i(TAG, (new StringBuilder("afterRemoveFragment attachAdView")).append(fragment.getClass().getName()).toString());
                    ((IAttachAd)topFragment).attachAd(adView);
                }
            }
        }
        Log.i(TAG, (new StringBuilder("afterRemoveFragment ")).append(fragment.getClass().getName()).toString());
    }

    @Override
    public final boolean isAnimationEnable() {
        return animationEnabled;
    }

    /**
     * With one entry or none the activity finishes. The last fragment is not popped on its own.
     */
    @Override
    public void onBackPressed() {
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        if (backStackCount > 1) {
            Fragment previousFragment;
            try {
                // If the top fragment is not a CircleFragment, or no fragment has that tag, the
                // exception falls into the catch, which does the default back handling.
                CircleFragment fwdFrag = (CircleFragment)getSupportFragmentManager().findFragmentByTag(getSupportFragmentManager().getBackStackEntryAt(backStackCount - 1).getName());
                fwdFrag.onBackPressed();
                if (backStackTag != null) {
                    // The count is read again after onBackPressed(), and the scan runs from the top down,
                    // so the newest entry named backStackTag wins. If no entry matches, nothing is
                    // brought to the foreground.
                    int index = getSupportFragmentManager().getBackStackEntryCount() - 1;
                    while (true) {
                        if (index < 0) {
                            previousFragment = null;
                            break;
                        }
                        String name = getSupportFragmentManager().getBackStackEntryAt(index).getName();
                        if ((name != null) && (name.equals(backStackTag))) {
                            // Any mode other than POP_BACK_STACK_INCLUSIVE targets the tagged entry itself.
                            if (backStackMode != FragmentManager.POP_BACK_STACK_INCLUSIVE) {
                                previousFragment = getSupportFragmentManager().findFragmentByTag(getSupportFragmentManager().getBackStackEntryAt(index).getName());
                                break;
                            }
                            // POP_BACK_STACK_INCLUSIVE returns to the entry below the tagged one
                            if (index > 0) {
                                previousFragment = getSupportFragmentManager().findFragmentByTag(getSupportFragmentManager().getBackStackEntryAt(--index).getName());
                                break;
                            }
                            previousFragment = null;
                            break;
                        }
                        index--;
                    }
                    backStackMode = 0;
                    backStackTag = null;
                } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    // Uses the count read before onBackPressed(), so index count-2 is the entry under the
                    // old top. For example, a count of 3 gives index 1.
                    previousFragment = getSupportFragmentManager().findFragmentByTag(getSupportFragmentManager().getBackStackEntryAt(backStackCount - 2).getName());
                } else {
                    previousFragment = null;
                }
                if ((previousFragment != null) && ((previousFragment instanceof IOnForeground))) {
                    ((IOnForeground)previousFragment).onForeground();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                super.onBackPressed();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthResult authResult = AuthManager.getAuthResult(this);
        // The disable switch applies only when disableMessage is non-empty. On a first launch it
        // reads earlier or default values, because activation is asynchronous.
        if ((authResult.authenticated) || (authResult.message.equals("message"))) {
            if ((((CM)getApplication()).getRemoteConfig().getBoolean("isDisable")) && (!((CM)getApplication()).getRemoteConfig().getString("disableMessage").equals(""))) {
                Toast.makeText(this, ((CM)getApplication()).getRemoteConfig().getString("disableMessage"), Toast.LENGTH_LONG).show();
                finish();
            } else {
                Effects.getInstance(this);
                UpdateDialogPrefs settingsStore = ((CM)getApplication()).getSettingsStore();
                Log.i(UpdateDialogPrefs.TAG, "incrementSessionCount: preferences.getInt(\"skipUpdateDialogSessionCount\",-1) " + settingsStore.preferences.getInt("skipUpdateDialogSessionCount", -1));
                SharedPreferences.Editor editor = settingsStore.preferences.edit();
                // Both session counters default to -1, so the first launch stores 0, the next
                // stores 1, and so on. commit() writes synchronously on the main thread.
                editor.putInt("skipUpdateDialogSessionCount", 1 + settingsStore.preferences.getInt("skipUpdateDialogSessionCount", -1)).commit();
                InterstitialAdManager interstitialAdManager = ((CM)getApplication()).getAdStore();
                interstitialAdManager.incrementSessionCount();
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isAnimationEnable", true)) {
                    animationEnabled = true;
                } else {
                    animationEnabled = false;
                }
                setContentView(R.layout.activity_main);
                final ViewGroup container = (ViewGroup)findViewById(R.id.container);
                adView = ((AdView)findViewById(R.id.ad_view));
                final AdRequest adRequest = new AdRequest.Builder().addTestDevice("E751A77F2534097B9682CB70D4920BFE").build();
                adView.setAdListener(new AdListener() {
                    @Override
                    public final void onAdLoaded() {
                        Log.d(TAG, "onAdLoaded: ");
                        // A second successful load removes the listener, so from then on failed
                        // loads no longer schedule retries.
                        if (adLoaded) {
                            adView.setAdListener(null);
                            return;
                        }
                        adLoaded = true;
                        if (adFragment != null) {
                            adFragment.attachAd(adView);
                        }
                        adView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public final void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // Retry loading the banner after 30 seconds
                        container.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (adView != null) {
                                    adView.loadAd(adRequest);
                                    Log.d(TAG, "onAdFailedToLoad: loadAd");
                                }
                            }
                        }, 30000L);
                        Log.d(TAG, "onAdFailedToLoad: errorCode " + errorCode);
                    }
                });
                adView.loadAd(adRequest);
                // On a fresh start the first screen is added. After recreation the restored stack
                // is kept, and its top entry name is remembered so afterAddFragment can put the banner
                // back.
                if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                    Utils.fragmentAdd(this, R.id.container, new PowerPlanFragment(), PowerPlanFragment.class.getName());
                } else {
                    pendingFragmentTag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
                    Log.i(TAG, String.format("onCreate: lastFragmentName(%s)", pendingFragmentTag));
                }
            }
        } else {
            Toast.makeText(this, authResult.message, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Without a listener a pending banner retry schedules no further one, so the chain ends.
        if (adView != null) {
            adView.setAdListener(null);
            adView.destroy();
        }
        super.onDestroy();
    }
}
