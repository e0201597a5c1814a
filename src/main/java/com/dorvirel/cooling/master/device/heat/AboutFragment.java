/*
 * Builds the about screen: it inflates the layout, asks the app's ad store to show an ad under the
 * "AboutUsFragment" key, passes the root view to registerAnimation, and wires a privacy-policy
 * button and a social-page button to browser intents. The privacy link comes from remote config at
 * click time, with a built-in link when that value is empty. bannerContainer is set in
 * onCreateView, so attachAd only works after the view exists. The same key is sent as a screen
 * view on each resume.
 */
package com.dorvirel.cooling.master.device.heat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Receives the activity's shared banner through attachAd into its in-banner container.
 */
public class AboutFragment extends CircleFragment implements IAttachAd {

    public static final String TAG = AboutFragment.class.getSimpleName();
    private ViewGroup bannerContainer;
    private String fragmentTag = "AboutUsFragment";

    /**
     * Puts the reveal origin into the arguments under "cx" and "cy". SettingsFragment passes its
     * right edge and half its height.
     */
    public static Fragment newInstance(int cx, int cy) {
        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        args.putInt("cx", cx);
        args.putInt("cy", cy);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void attachAd(View view) {
        // bannerContainer is null until onCreateView runs, so an earlier call throws
        // NullPointerException.
        bannerContainer.addView(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.about_us_layout, null);
        bannerContainer = ((ViewGroup)rootView.findViewById(R.id.in_banner_adview_container));
        getApp().getAdStore().showAd(fragmentTag);
        registerAnimation(rootView);
        rootView.findViewById(R.id.tvPrivacyPolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The value is read on each click, so a newly activated remote config value
                // applies without reopening the screen.
                String link = getApp().getRemoteConfig().getString("privacy_policy_link");
                if ((link == null) || (link.equals(""))) {
                    link = "http://developer.example/privacy-policy.html";
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            }
        });
        rootView.findViewById(R.id.img_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/developerpage")));
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().trackScreen(fragmentTag);
    }
}
