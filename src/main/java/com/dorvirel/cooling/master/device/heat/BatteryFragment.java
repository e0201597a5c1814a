/*
 * Shows live battery state and lets the user pick one of two battery modes. batteryReceiver,
 * registered in onCreateView and unregistered in onDestroyView, sets the level icon, the charging
 * or empty icon and the temperature from each ACTION_BATTERY_CHANGED broadcast. It keeps the
 * Celsius value in temperature so onForeground can redraw it in the unit chosen in the default
 * shared preferences. Buttons open the app list or settings, passing a position taken from the
 * card's size. When the launching intent asks for an auto clean, the cooling screen is opened once
 * with the intent's data and a serial counter is bumped.
 */
package com.dorvirel.cooling.master.device.heat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class BatteryFragment extends CircleFragment implements View.OnClickListener, IOnForeground {

		private static final String TAG = BatteryFragment.class.getSimpleName();

		/**
		 * Stored value 1 marks max battery life, 2 marks battery health; 1 is the default.
		 */
		private String modeKey = "BatteryMode";
	
		
		private ViewGroup cardContainer;
		private ImageView chargingIcon;
		private ImageView notChargingIcon;
		private ImageView emptyIcon;
		private ImageView batteryIcon;
		private TextView temperatureView;
		private TextView unitView;
		private ImageView maxLifeIcon;
		private ImageView healthIcon;
		
		/**
		 * Overwritten by onClick from the card size and by the auto-clean block from the
		 * arguments.
		 */
		int cx;
		int cy;
		
		/**
		 * Celsius from the last broadcast; 0 before the first one.
		 */
		private float temperature;
		/**
		 * Default shared preferences, a different file from AppPreferences.
		 */
		SharedPreferences prefs;
		private ViewGroup adContainer;
		private String fragmentTag="BatteryFragment";

		/**
		 * cx and cy are stored in the arguments. They are read back when an auto-clean intent
		 * opens the cooling screen.
		 */
		public static android.support.v4.app.Fragment newInstance(int cx, int cy){
		android.support.v4.app.Fragment fragment = new BatteryFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("cx",cx);
		bundle.putInt("cy",cy);
		fragment.setArguments(bundle);
			return fragment;
		}
		
		@Override 
		public void onBackPressed() {
		super.onBackPressed();
		// Hidden here and shown again in onForeground.
		if(adContainer!=null)
			adContainer.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void onForeground(){
		// BigDecimal rounds half up to one decimal. Example: 31.4 gives "31.4" in Celsius, or
		// 31.4*1.8+32 = 88.52, shown as "88.5".
		if(prefs.getBoolean("isTemperatureUnitCelsius", true)){
				temperatureView.setText(BigDecimal.valueOf(temperature).setScale(1, BigDecimal.ROUND_HALF_UP).toString());
				unitView.setText("\u00b0C");
			} else {
				temperatureView.setText(BigDecimal.valueOf(temperature*1.8f+32f).setScale(1, BigDecimal.ROUND_HALF_UP).toString());
				unitView.setText("\u00b0F");
			}
			if(adContainer!=null)
			adContainer.setVisibility(View.VISIBLE);		
		}
		
		@Override
		public void onClick(View v){
		// cx is the card's right edge and cy its vertical middle, for example 1080 and 800 for a
		// 1080x1600 card; both are 0 before Honeycomb or without a card.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && cardContainer!=null){
				cx = cardContainer.getWidth();
				cy = cardContainer.getHeight()/2;
		} else {
				
			cx=0;
			cy=0;
		}
		
		switch (v.getId()) {
			case R.id.btn_next:
				Utils.fragmentAdd((BaseActivity) getActivity(), R.id.container, ApplicationListFragment.newInstance(cx, cy),
				ApplicationListFragment.TAG);
			break;
			case R.id.img_option:
				Utils.fragmentAdd((BaseActivity) getActivity(), R.id.container, SettingsFragment.newInstance(cx, cy),
				SettingsFragment.class.getName());
			break;
			case R.id.ll_max_battery_life:
				maxLifeIcon.setImageResource(R.drawable.mark);
				healthIcon.setImageResource(R.drawable.unmark_red);
				// The two icons are swapped so exactly one row is marked, and commit stores the
				// mode synchronously.
				prefs.edit().putInt(modeKey,1).commit();
			break;
			case R.id.ll_optimize_battery_health:
				maxLifeIcon.setImageResource(R.drawable.unmark_red);
				healthIcon.setImageResource(R.drawable.mark);
				prefs.edit().putInt(modeKey,2).commit();
			break;
		}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.battery_layout, container, false);
		// The root view is the card whose size onClick measures.
		cardContainer = (ViewGroup) view;

		adContainer = (ViewGroup) view.findViewById(R.id.ad_view_container);
		
		final AdView adView = (AdView) view.findViewById(R.id.ad_view);

		adView.loadAd(new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build());
					
		adView.setAdListener(new AdListener() {
				@Override
		public void onAdLoaded() {
				// The ad view becomes visible only once an ad has loaded.
				adView.setVisibility(View.VISIBLE);
		}
		});
			
		getApp().getAdStore().showAd(fragmentTag);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		batteryIcon = (ImageView) view.findViewById(R.id.img_battery_level);
		temperatureView = (TextView) view.findViewById(R.id.tv_cpu_reading);
		unitView = (TextView) view.findViewById(R.id.tv_cpu_unit);
		
		View optionView = view.findViewById(R.id.img_option);
		View nextView =view.findViewById(R.id.btn_next);
		
		List<View> list = new ArrayList<View>();
			list.add(optionView);
			list.add(nextView);
			
		registerAnimation(view);
		
		
		
		maxLifeIcon = (ImageView) view.findViewById(R.id.img_max_battery_life);
		healthIcon = (ImageView) view.findViewById(R.id.img_optimize_battery_health);
		chargingIcon = (ImageView) view.findViewById(R.id.img_charging);
		notChargingIcon = (ImageView) view.findViewById(R.id.img_not_charging);
		emptyIcon = (ImageView) view.findViewById(R.id.img_empty);
		
		view.findViewById(R.id.ll_max_battery_life).setOnClickListener(this);
		view.findViewById(R.id.ll_optimize_battery_health).setOnClickListener(this);
		optionView.setOnClickListener(this);
		nextView.setOnClickListener(this);
		
		// Any stored value other than 1 or 2 leaves both icons as the layout draws them.
		switch(prefs.getInt(modeKey, 1)){
			case 1:
			maxLifeIcon.setImageResource(R.drawable.mark);
			healthIcon.setImageResource(R.drawable.unmark_red);
			break;
			case 2:
			maxLifeIcon.setImageResource(R.drawable.unmark_red);
			healthIcon.setImageResource(R.drawable.mark);
			break;
		}
		
		// Only the unit label is set here; the number arrives from the receiver or from
		// onForeground.
		if(prefs.getBoolean("isTemperatureUnitCelsius", true)){
			unitView.setText("\u00b0C");
		} else {
			unitView.setText("\u00b0F");
		}
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current state as soon as it
		// is registered.
		getActivity().registerReceiver(batteryReceiver, filter);
		
		
		
		// This block runs only when the launching intent asks for an auto clean. It reuses this
		// fragment's own cx and cy for the cooling screen.
		if(getActivity().getIntent() != null && getActivity().getIntent().getBooleanExtra("auto_clean_running_apps",	false)){
			// The position given to newInstance is reused for the cooling screen.
			cx = getArguments().getInt("cx");
			cy = getArguments().getInt("cy");

			Log.d(TAG, "addCoolingFragmentIfRequired: cx " + cx + ", cy " + cy);

			android.support.v4.app.Fragment fragment = CoolingFragment.getInstance(cx, cy);

			Bundle args = fragment.getArguments();
			args.putString("runningApps", getActivity().getIntent().getStringExtra("runningApps"));
			// The temperature falls back to 0 when the intent has none.
			args.putFloat("temperature", getActivity().getIntent().getFloatExtra("temperature", 0));
			fragment.setArguments(args);

		
			AppPreferences currentPrefs = AppPreferences.getInstance(getActivity());
			// Counts auto-clean openings by adding 1 to the stored value each time.
			currentPrefs.prefs.edit().putLong("intentSerialNumber", currentPrefs.getIntentSerialNumber() + 1l).commit();
		
			// The extras are removed, so a recreated view with the same intent does not open the
			// cooling screen a second time.
			getActivity().getIntent().removeExtra("auto_clean_running_apps");
			getActivity().getIntent().removeExtra("runningApps");
			getActivity().getIntent().removeExtra("temperature");
			Utils.fragmentAdd((BaseActivity) getActivity(), R.id.container, fragment, CoolingFragment.TAG);
		}
		return view;
		}
		
		
		BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				// A full battery counts as charging.
				boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
			|| status == BatteryManager.BATTERY_STATUS_FULL;

			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			// Example: level 45 and scale 100 give 0.45, which selects battery_level_50.
			float batteryPct = level / (float) scale;
		
		
			if (batteryPct > 0.8f) {
				batteryIcon.setImageResource(R.drawable.battery_level_100);
			} else if (batteryPct > 0.5f) {
				batteryIcon.setImageResource(R.drawable.battery_level_70);
			} else if (batteryPct > 0.1f) {
				batteryIcon.setImageResource(R.drawable.battery_level_50);
			} else {
				batteryIcon.setImageResource(R.drawable.battery_level_0);
			}

			if(isCharging){
				chargingIcon.setVisibility(View.VISIBLE);
				notChargingIcon.setVisibility(View.INVISIBLE);
				emptyIcon.setVisibility(View.INVISIBLE);
			}else if(batteryPct<0.06){
				chargingIcon.setVisibility(View.INVISIBLE);
				notChargingIcon.setVisibility(View.INVISIBLE);
				emptyIcon.setVisibility(View.VISIBLE);
			} else {
				chargingIcon.setVisibility(View.INVISIBLE);
				notChargingIcon.setVisibility(View.VISIBLE);
				emptyIcon.setVisibility(View.INVISIBLE);
			}
			
			// The extra is in tenths of a degree, so 314 becomes 31.4.
			temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
			temperature= temperature/10f;
	
		// The unit label is not touched here; onForeground and onCreateView set it.
		if(prefs.getBoolean("isTemperatureUnitCelsius", true)){
				temperatureView.setText(BigDecimal.valueOf(temperature).setScale(1, BigDecimal.ROUND_HALF_UP).toString());
		} else {
				temperatureView.setText(BigDecimal.valueOf(temperature*1.8f+32f).setScale(1, BigDecimal.ROUND_HALF_UP).toString());
		}
		}
	};
		
		@Override
		public void onResume(){
			super.onResume();
			getApp().trackScreen(fragmentTag);
		// Redraws the temperature and unit on return, so a unit change made in settings shows up
		// at once.
		onForeground();
		}

		@Override
		public void onDestroyView(){
			super.onDestroyView();
			// Registered in onCreateView, so each view has one receiver.
			getActivity().unregisterReceiver(batteryReceiver);
		}

}
