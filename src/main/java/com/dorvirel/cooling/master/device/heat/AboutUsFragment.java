/*
 * Shows the about screen. The factory packs two coordinates into the arguments. onCreateView
 * inflates the layout, keeps the banner container, asks the ad store for an ad for this screen
 * name, and makes two views open external pages when tapped. The ad view comes back through
 * attachAd, which relies on onCreateView having run first because that is where the container is
 * assigned. onResume reports the screen name each time the fragment comes back to the front.
 */
package com.dorvirel.cooling.master.device.heat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AboutUsFragment extends CircleFragment implements IAttachAd{
	public static final String TAG = AboutUsFragment.class.getSimpleName();
	private String mScreenName = TAG;
	private ViewGroup mAdViewContainer;
	
	/**
	 * Puts the two coordinates in the arguments bundle under "cx" and "cy", so they are kept when
	 * the system recreates the fragment.
	 */
	public static Fragment getInstance(int cX, int cY) {
		AboutUsFragment frag = new AboutUsFragment();
		Bundle args = new Bundle();
		args.putInt("cx", cX);
		args.putInt("cy", cY);
		frag.setArguments(args);
		return frag;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.about_us_layout, null);
		mAdViewContainer = (ViewGroup)rootView.findViewById(R.id.in_banner_adview_container);
		getApp().getAdStore().showAd(mScreenName); 
		
		registerAnimation(rootView);

		rootView.findViewById(R.id.tvPrivacyPolicy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Takes the link from remote config and uses the built-in address when the value
				// is null or empty, so a tap always launches a view intent.
				String pp = getApp().getRemoteConfig().getString("privacy_policy_link");
				if(pp == null || pp.equals(""))
					pp = "http://studio.example/privacy-policy.html";
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pp)));
			}
		});
		rootView.findViewById(R.id.img_facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleStudio")));
			}
		});

		return rootView;
	}

	@Override
	public void onResume(){
		super.onResume();
		getApp().trackScreen(mScreenName);
	}

	@Override
	public void attachAd(View ad){
		mAdViewContainer.addView(ad);
	}
}
