/*
 * Shows a list made of a cooling-tips card mixed with native express ads, plus buttons for
 * settings, sharing, rating and feedback. onCreateView builds the adapter and prepares the ad
 * list. It then inflates a hidden ad card into the layout to measure its width. Once a draw
 * reports a positive width, the ads are loaded at that width and a fixed height, and each loaded
 * ad refreshes the adapter. The isAdsSetup flag and nativeCardWidth are shared between setupAds
 * and that measuring callback, so loading waits until a width exists. Clicks and the tip card's
 * button open child fragments with a reveal origin at the right edge, halfway down the root view.
 */
package com.dorvirel.cooling.master.device.heat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvirel.cooling.master.device.heat.adapters.holders.NativeExpressAdViewHolder;
import com.dorvirel.cooling.master.device.heat.util.AdsUtil;
import com.dorvirel.cooling.master.device.heat.util.NativeExpressAdViewContainer;
import com.dorvirel.cooling.master.device.heat.util.ObserveDrawAction;

import java.util.ArrayList;
import java.util.List;

public class MoreFragment extends CircleFragment implements View.OnClickListener,
        IOnForeground {
    public static final String TAG = MoreFragment.class.getSimpleName();
    /**
     * Reveal origin handed to child fragments; it is recomputed from the root view's size on each
     * click before use.
     */
    int cx, cy;
    private ViewGroup vgParent;
    /**
     * Key passed to the app's ad store when the view is created.
     */
    private String mScreenName = "MoreFragment";
    private Adapter adapter;
    private List<HelpAdapter.HelpListItem> helpList;
    private SharedPreferences preferences;
    private RecyclerView rvNativeAds;
    /**
     * Height of every native ad requested, paired with the measured card width.
     */
    private static final int NATIVE_EXPRESS_AD_HEIGHT = 320;

    public List<NativeExpressAdViewContainer> adsList = new ArrayList<>();
    /*
    * native ad card width
    * */
    private int nativeCardWidth = -3;
    private AdsUtil adsUtil = new AdsUtil();
    /**
     * Reset to zero in setupAds and passed to createAndAddAdsToList.
     */
    private int totalAdsLoadCount = 1;
    /**
     * 1 setup ad
     * -1 setup is done
     */
    private int isAdsSetup;
    /**
     * Called for each ad that finishes loading; notifyDataSetChanged rebinds every row so the slot
     * for that ad picks up its content. A load that arrives before the adapter exists is only
     * logged.
     */
    private AdsUtil.IOnAdListener iOnAdListener = new AdsUtil.IOnAdListener() {
        @Override
        public void onAdLoadedAtPosition(int position) {
            if (adapter != null) {
                Log.d(TAG, "onAdLoadedAtPosition: " + position);
                adapter.notifyDataSetChanged();
            } else {
                Log.d(TAG, "onAdLoadedAtPosition: adapter is null");
            }
        }
    };

    public MoreFragment() {
    }

    /**
     * Bundles the reveal origin as fragment arguments under the keys cx and cy.
     */
    public static Fragment getInstance(int cx, int cy) {
        Fragment fragment = new MoreFragment();
        Bundle args = new Bundle();
        args.putInt("cx", cx);
        args.putInt("cy", cy);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_more, container,
                false);
        vgParent = (ViewGroup) view;
        adSettings(view);
        registerAnimation(view);
        getApp().getAdStore().showAd(mScreenName);
        // The adapter must exist before setupAds and before any ad callback, because iOnAdListener
        // refreshes it.
        adapter = new Adapter();
        setupAds();
        // Marks the list as ready, so the draw callback in calculateSize loads ads as soon as it
        // measures a positive width; setting it after setupAds overrides the -1 that setupAds
        // leaves behind.
        isAdsSetup = 1;
        // Measures the ad card width asynchronously; the result arrives through a draw callback,
        // not before this call returns.
        calculateSize(inflater, vgParent);
        rvNativeAds = view.findViewById(R.id.rvNativeAds);
        rvNativeAds.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvNativeAds.setAdapter(Utils.addAnimationToAdapter(view.findViewById(R.id.btn_next),
                adapter));
        view.findViewById(R.id.img_back).setOnClickListener(this);
        view.findViewById(R.id.tvSettings).setOnClickListener(this);
        view.findViewById(R.id.tvShare).setOnClickListener(this);
        view.findViewById(R.id.tvRateUs).setOnClickListener(this);
        view.findViewById(R.id.tvFeedback).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        onForeground();
    }

    /**
     * Loads the ads in adsList at the measured width and fixed height and reports each load to
     * iOnAdListener. It sets isAdsSetup to -1 first, so the draw callback sees the flag as done.
     * It does nothing while the width is unknown.
     */
    private void setupAndLoadAd() {
        if (nativeCardWidth > 0) {
            isAdsSetup = -1;
            adsUtil.setUpAndLoadNativeExpressAds(adsList,
                    nativeCardWidth,
                    NATIVE_EXPRESS_AD_HEIGHT,
                    getString(R.string.native_large),
                    iOnAdListener);
        }
    }

    /**
     * Rebuilds adsList from scratch and loads it at once if the card width is already known; on a
     * first creation the width is still unmeasured, so loading waits for calculateSize.
     */
    private void setupAds() {
        isAdsSetup = -1;
        adsList.clear();
        totalAdsLoadCount = 0;
        adsUtil.createAndAddAdsToList(getActivity(), adsList, totalAdsLoadCount);
        if (nativeCardWidth > 0)
            setupAndLoadAd();
        else if (isAdsSetup == 0)
            isAdsSetup = 1;
    }

    /**
     * To calculate width of ad
     */
    private void calculateSize(LayoutInflater inflater, ViewGroup vgParent) {
        // Inflated against the parent for layout params but not attached yet; it is attached
        // invisibly at the end, so it takes part in layout and gets a real width without being
        // seen.
        final View vNativeCard = inflater.inflate(R.layout.native_express_ad_container,
                vgParent,
                false);
        new ObserveDrawAction(vNativeCard,
                false,
                new ObserveDrawAction.OnDraw() {
                    @Override
                    public void onDraw(final View view, ObserveDrawAction observeDrawAction) {
                        View vAdView = view.findViewById(R.id.ad_card_view);
                        // Width of the inner card view, which stays zero until layout has run.
                        nativeCardWidth = vAdView.getWidth();
                        if (nativeCardWidth > 0) {
                            // Asks the observer to stop calling back once a usable width exists;
                            // until then each draw retries the measurement.
                            observeDrawAction.setUnRegister(true);
                            if (isAdsSetup == 1)
                                setupAndLoadAd();
                            // remove from parent
                            if (view.getParent() != null) {
                                ((ViewGroup) view.getParent()).removeView(view);
                            }
                            Log.d(TAG, "onDraw: vNativeCard width " + nativeCardWidth);
                        } else
                            Log.d(TAG, "onDraw: vNativeCard width still need to be calculated");
                    }
                });
        // INVISIBLE rather than GONE keeps the view in layout, so it gets measured.
        vNativeCard.setVisibility(View.INVISIBLE);
        vgParent.addView(vNativeCard);
    }

    @Override
    public void onClick(View view) {
        // cx is the right edge and cy half the height of the root view; a 1080x1920 root gives the
        // origin (1080, 960). Before Honeycomb, or with no root view, the origin is (0, 0).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && vgParent != null) {
            cx = vgParent.getWidth();
            cy = vgParent.getHeight() / 2;
        } else
            cy = cx = 0;
        switch (view.getId()) {
            case R.id.img_back:
                onBackPressed();
                break;
            case R.id.tvSettings:
                Utils.fragmentAdd((BaseActivity) getActivity(),
                        R.id.container,
                        SettingsFragment.newInstance(cx, cy),
                        SettingsFragment.class.getName());
                break;
            case R.id.tvShare:
                // Any exception from building or starting the share chooser is caught and ignored.
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                            getString(R.string.app_name));
                    // The shared text is the store page address for this app's package name.
                    sendIntent.putExtra(Intent.EXTRA_TEXT,
                            "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
                    startActivity(Intent.createChooser(sendIntent, "choose one"));
                } catch (Exception e) {
                }
                break;
            case R.id.tvRateUs:
                // Opens the store page for this app's package with a view intent.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName()));
                startActivity(i);
                break;
            case R.id.tvFeedback:
                try {
                    String OSVersion = android.os.Build.VERSION.RELEASE;
                    String deviceModel = android.os.Build.MODEL;
                    // getPackageInfo can throw NameNotFoundException; that, and a device with no
                    // mail app, both land in the catch below and show a toast.
                    String versionName = getActivity().getPackageManager().getPackageInfo(
                            getActivity().getPackageName(),
                            0).versionName;

                    String appName = getString(R.string.app_name);
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type limits the choice to apps that handle mail.
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL,
                            new String[]{"feedback@devteam.example"});
                    // Subject example: app name Cooler, version 2.1, model X and OS release 9 give
                    // Feedback - Cooler 2.1[X-9].
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                            "Feedback - " + appName + " " + versionName + "[" + deviceModel +
                                    "-" + OSVersion + "]");//Add headers to email
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");//Put text in email
                    startActivity(emailIntent);
                } catch (Exception e) {
                    Toast.makeText(getActivity(),
                            getString(R.string.e_msg_email_app_not_found),
                            Toast.LENGTH_LONG)
                            .show();
                }
                break;
    }

    }

    private void adSettings(View view) {

    }

    @Override
    public void onForeground() {

    }

    /**
     * Row for a help tip; it reads the outer fragment's vgParent and writes its cx and cy, so it
     * only exists through a MoreFragment instance.
     */
    public class CpuCoolerViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgIcon;
        public ImageView imgIconTurboBoost;
        public TextView tvHeading, tvContent;
        public Button btnReadMore;
        /**
         * Adapter position of the bound row, set in onBindViewHolder and passed to HelpFragment
         * when the button is clicked.
         */
        public int position;

        public CpuCoolerViewHolder(View itemView) {
            super(itemView);
            imgIcon = (ImageView) itemView.findViewById(R.id.img_icon);
            imgIconTurboBoost = (ImageView) itemView.findViewById(R.id.img_icon_turbo_boost);
            tvHeading = (TextView) itemView.findViewById(R.id.tv_heading);
            tvContent = (TextView) itemView.findViewById(R.id.tv_content);
            btnReadMore = (Button) itemView.findViewById(R.id.btn_read_more);
            btnReadMore.setOnClickListener(new View.OnClickListener() {
                public Activity act;

                @Override
                public void onClick(View view) {
                    // Resolves the hosting activity from the button's context; the help fragment
                    // is added only when that activity is a BaseActivity.
                    act = Utils.getActFromCxt(view.getContext());
                    if (act != null && act instanceof BaseActivity) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && vgParent != null) {
                            cx = vgParent.getWidth();
                            cy = vgParent.getHeight() / 2;
                        } else
                            cy = cx = 0;
                        Utils.fragmentAdd((BaseActivity) act,
                                R.id.container,
                                HelpFragment.getInstance(position, cx, cy),
                                HelpFragment.TAG);
                    }
                }
            });
        }

    }

    /**
     * Lists helpList entries with ads from adsList mixed in. getAdPosition decides which positions
     * are ad slots; getItemViewType and onBindViewHolder pass it the same arguments, so the row
     * type and the bound data agree.
     */
    public class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public static final int TYPE_RUNNING_ITEM = 1, TYPE_NATIVE_AD = 2;
        LayoutInflater inflater;
        private int tempPosition, tempSize;
        private CpuCoolerViewHolder viewHolder;
        private HelpAdapter.HelpListItem helpListItem;

        /**
         * Also creates the outer helpList with its single tips entry, so helpList is null until an
         * adapter has been built.
         */
        private Adapter() {
            inflater = getActivity().getLayoutInflater();
            helpList = new ArrayList<>();
            helpList.add(new HelpAdapter.HelpListItem(R.drawable.cooling_tips, R.string
                    .cooling_tips_heading, R.string.cooling_tips_content, R.string.View));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_RUNNING_ITEM) {
                return new CpuCoolerViewHolder(inflater.inflate(R.layout.help_tips_layout, parent,
                        false));
            } else {
                return new NativeExpressAdViewHolder(inflater.inflate(R.layout
                        .native_express_ad_container_gone, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            tempSize = helpList.size() + adsList.size();
            if (adsList.size() > 0) {
                // A result above -1 marks an ad slot numbered from 1, hence the minus one when
                // indexing adsList.
                tempPosition = adsUtil.getAdPosition(position,
                        tempSize, adsList.size(), 10);
                if (tempPosition > -1) {
                    // An ad slot whose number exceeds the size of adsList is left unbound, and the
                    // method still returns without touching any tip views.
                    if (tempPosition - 1 < adsList.size()) {
                        NativeExpressAdViewHolder vh = (NativeExpressAdViewHolder) holder;
                        vh.populateNativeAd(adsList.get(tempPosition - 1));
                    }
                    return;
                } else {
                    // For a tip row, the number of ad slots before this position is subtracted to
                    // get the helpList index; for example, one ad shown before position 1 maps
                    // that row to helpList index 0.
                    int alreadyShownAdCount = adsUtil.getAlreadyShownAdCount(position,
                            tempSize, adsList.size(), 10);
                    helpListItem = helpList.get(position - alreadyShownAdCount);
                }
            } else {
                // With no ads, positions map straight onto helpList.
                helpListItem = helpList.get(position);
            }

            viewHolder = (CpuCoolerViewHolder) holder;
            viewHolder.position = position;
            viewHolder.tvContent.setVisibility(View.VISIBLE);
            viewHolder.imgIcon.setImageResource(helpListItem.imgIcon);
            viewHolder.tvHeading.setText(helpListItem.heading);
            viewHolder.tvContent.setText(helpListItem.content);
            // A zero button resource keeps the layout's own button text.
            if (helpListItem.button > 0)
                viewHolder.btnReadMore.setText(helpListItem.button);
            viewHolder.imgIcon.setVisibility(View.VISIBLE);
            viewHolder.imgIconTurboBoost.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return helpList.size() + adsList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A negative result from getAdPosition means a tip row; any other result means an ad
            // row.
            return adsUtil.getAdPosition(position, helpList.size() +
                    adsList.size(), adsList.size(), 10) < 0 ? TYPE_RUNNING_ITEM : TYPE_NATIVE_AD;
        }
    }
}
