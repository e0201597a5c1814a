/*
 * Lets the user mark power-save or high-performance mode and opens the settings, battery and
 * thanks fragments. onCreateView runs a startup chain. A matching auto-clean intent jumps straight
 * to the battery fragment. Then the first of four steps applies: the tutorial, the usage-access
 * dialog, a one-time high-temperature notice, or a Remote Config update check that calls back into
 * showUpdateDialog. The suppressPermissionCheck flag, set by the tutorial and auto-clean paths,
 * stops onResume from showing the usage-access dialog until onForeground clears it. The
 * notification service is also started when enabled and not running.
 */
package com.dorvirel.cooling.master.device.heat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvirel.cooling.master.device.heat.services.NotificationService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class PowerPlanFragment extends CircleFragment implements View.OnClickListener, UpdateDialogManager.UpdateListener, IOnForeground {
    /**
     * Preference key; RecentAppsHelper reads the same literal to set the start of its usage
     * window.
     */
    public static final String LAST_COOL_DOWN_TIME = "lastCoolDownTime";
    private static final String TAG = PowerPlanFragment.class.getSimpleName();
    /**
     * Width and half-height handed to the next fragment's newInstance. They are measured from the
     * root view on click, or from the display on the auto-clean path.
     */
    int cx;
    int cy;
    SharedPreferences prefs;
    private ViewGroup rootView;
    private ImageView highPerformanceImage;
    private ImageView powerSaveImage;
    /**
     * Holds 1 for power save or 2 for high performance; a missing key reads as 1.
     */
    private String modeKey = "powerPlanMode";
    /**
     * When true, onResume skips the usage-access dialog. The tutorial and auto-clean paths set it,
     * and onForeground clears it.
     */
    private boolean suppressPermissionCheck;
    /**
     * The open usage-access dialog. While it is non-null no second dialog is built; its dismiss
     * and cancel listeners set it back to null.
     */
    private Dialog dialog;
    /**
     * Name passed to the ad store and to screen tracking.
     */
    private String screenName = "PowerPlanFragment";

    // Returns true when usage access is missing; the dialog asks the user to grant it
    private boolean showUsageAccessDialog() {
        boolean status = false;
        // Before Android N nothing is checked and false is returned, so the startup chain moves on
        // to its next step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !AppUtils.hasUsageAccessPermission(getActivity())) {
            status = true;
            // If a dialog is already showing, the method still returns true but builds no second
            // one.
            if (dialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.permission).setMessage(R.string.permission_to_get_running_apps).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Opens the system usage-access settings without a transition
                            // animation.
                            Intent usageAccessIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            usageAccessIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(usageAccessIntent);
                            // After 800 ms Main2Activity is started with a bottom-up animation on
                            // top of the settings screen that was just opened.
                            final Context context = getApp();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(context, Main2Activity.class);
                                    getActivity().startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.permission_bottom_up, R.anim.permission_no_anim);
                                }
                            }, 800);
                            // Dismissing fires the dismiss listener, which clears the field.
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }
                }).setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing "later" finishes the host activity, so the screen does not stay
                        // open without usage access.
                        getActivity().finish();
                    }
                });
                // Clearing the field on dismiss or cancel lets the next call build a fresh dialog.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        dialog = null;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialog = null;
                    }
                });
                // The dialog is not cancelable, so the back key cannot close it; only its two
                // buttons can.
                dialog = builder.setCancelable(false).create();
                dialog.show();
            }
        }
        return status;
    }

    @Override
    public final void showUpdateDialog(final String url) {
        UpdateDialogPrefs settingsStore = getApp().getSettingsStore();
        // The dialog shows only when the session count has reached the threshold. With no stored
        // count (-1) and the default threshold of 2 it stays hidden; a count of 2 or more shows
        // it.
        boolean isUpdateDialogCountComplete = settingsStore.preferences.getInt("skipUpdateDialogSessionCount", -1) >= settingsStore.preferences.getInt("skipUpdateDialogCount", 2);
        Log.i(UpdateDialogPrefs.TAG, "isUpdateDialogCountComplete: " + isUpdateDialogCountComplete);
        if (isUpdateDialogCountComplete) {
            // The count is reset before showing, so the next call compares the freshly reset count
            // against the threshold.
            getApp().getSettingsStore().resetUpdateDialogSessionCount();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.update));
            builder.setMessage(getString(R.string.update_app_msg));
            builder = builder.setCancelable(false);
            builder.setMultiChoiceItems(new String[]{getString(R.string.dont_ask_frequent)}, new boolean[]{false}, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                }
            });
            builder.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the store URL from Remote Config in a new task.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
            builder = builder.setNegativeButton(getString(R.string.skip), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // "Skip" sets the threshold to 5 sessions.
                    getApp().getSettingsStore().setSkipUpdateDialogCount(5);
                }
            });
            builder.setNeutralButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // "Later" sets the threshold to 20 sessions.
                    getApp().getSettingsStore().setSkipUpdateDialogCount(20);
                }
            });
            builder.create().show();
        }
    }

    /* --- --- IOnForeground overrides --- --- */

    @Override
    public final void onForeground() {
        Log.i(TAG, "onForeground: " + TAG);
        // Coming back to the foreground re-enables the onResume check and runs it now, so a change
        // made in the settings screen is picked up.
        suppressPermissionCheck = false;

        showUsageAccessDialog();
    }

    /* --- --- Listener overrides --- --- */

    @Override
    public void onClick(View v) {
        // The size is handed to the next fragment's newInstance; without a root view both fall
        // back to 0. cy is half the root view's height, e.g. 1280 px gives 640.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && rootView != null) {
            cx = rootView.getWidth();
            cy = rootView.getHeight() / 2;
        } else {
            cx = 0;
            cy = 0;
        }
        switch (v.getId()) {
            case R.id.img_option:
                Fragment settingsFragment = SettingsFragment.newInstance(cx, cy);
                // Each navigation adds the fragment into R.id.container under a tag. The tag is
                // the class name, except for the thanks fragment, which uses its TAG.
                Utils.fragmentAdd((BaseActivity) getActivity(), R.id.container, settingsFragment, SettingsFragment.class.getName());
                break;
            case R.id.ll_power_save:
                highPerformanceImage.setImageResource(R.drawable.unmark);
                powerSaveImage.setImageResource(R.drawable.mark);
                // The icons are set directly instead of being re-read from prefs; apply writes the
                // mode asynchronously.
                prefs.edit().putInt(modeKey, 1).apply();
                break;
            case R.id.ll_high_performance:
                highPerformanceImage.setImageResource(R.drawable.mark);
                powerSaveImage.setImageResource(R.drawable.unmark);
                prefs.edit().putInt(modeKey, 2).apply();
                break;
            case R.id.btn_next:
                Fragment batteryFragment = BatteryFragment.newInstance(cx, cy);
                Utils.fragmentAdd((BaseActivity) getActivity(), R.id.container, batteryFragment, BatteryFragment.class.getName());
                break;
            case R.id.ivSpecialThanks:
                Fragment specialThanksFragment = SpecialThanksFragment.newInstance(cx, cy);
                Utils.fragmentAdd((BaseActivity) getActivity(), R.id.container, specialThanksFragment, SpecialThanksFragment.TAG);
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.power_plan_layout, container, false);
        // Kept so that onClick can measure the size to pass on.
        rootView = (ViewGroup) view;
        final AdView adView = (AdView) view.findViewById(R.id.ad_view);
        adView.loadAd(new AdRequest.Builder()
                .addTestDevice("E7F233786FA09BFD594AFBFD97D6A375")
                .build());
        adView.setAdListener(new AdListener() {
            @Override
            public final void onAdLoaded() {
                // The ad view becomes visible only once an ad has loaded.
                adView.setVisibility(View.VISIBLE);
            }
        });
        getApp().getAdStore().showAd(this.screenName);
        highPerformanceImage = (ImageView) view.findViewById(R.id.img_high_performance);
        powerSaveImage = (ImageView) view.findViewById(R.id.img_power_save);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A missing key gives 1, so a fresh install shows power save marked. Any other stored
        // value leaves both icons as the layout defines them.
        int mode = prefs.getInt(modeKey, 1);
        switch (mode) {
            case 1:
                highPerformanceImage.setImageResource(R.drawable.unmark);
                powerSaveImage.setImageResource(R.drawable.mark);
                break;
            case 2:
                highPerformanceImage.setImageResource(R.drawable.mark);
                powerSaveImage.setImageResource(R.drawable.unmark);
                break;
            default:

                break;
        }
        view.findViewById(R.id.img_option).setOnClickListener(this);
        view.findViewById(R.id.ll_high_performance).setOnClickListener(this);
        view.findViewById(R.id.ll_power_save).setOnClickListener(this);
        view.findViewById(R.id.btn_next).setOnClickListener(this);
        view.findViewById(R.id.ivSpecialThanks).setOnClickListener(this);
        if (getActivity().getIntent() != null) {
            if (getActivity().getIntent().getBooleanExtra("auto_clean_running_apps", false)) {
                // The shortcut runs only when the intent's serial_number equals the one saved in
                // AppPreferences; a missing extra reads as -1.
                if (AppPreferences.getInstance(getActivity()).getIntentSerialNumber() == getActivity().getIntent().getLongExtra("serial_number", -1)) {
                    // Keeps onResume from covering the battery fragment with the permission
                    // dialog.
                    suppressPermissionCheck = true;
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    cx = displaymetrics.widthPixels;
                    // The display height minus the system bars, halved. For example, 1920 px with
                    // a 96 px navigation bar and a 48 px status bar gives (1920 - 96 - 48) / 2 =
                    // 888.
                    cy = (int) ((displaymetrics.heightPixels - AppUtils.getNavigationBarHeight(getActivity()) - AppUtils.getStatusBarHeight(getActivity())) / 2.0f);
                    Fragment batteryFragment = BatteryFragment.newInstance(cx, cy);
                    Utils.fragmentAdd((BaseActivity) getActivity(), R.id.container, batteryFragment, BatteryFragment.class.getName());
                }
            }
        }
        boolean isTutorialViewed = AppPreferences.getInstance(getActivity()).prefs.getBoolean("isTutorialViewed", false);
        if (!isTutorialViewed) {
            // Show Tutorial
            suppressPermissionCheck = true;
            // The tutorial takes priority over every dialog below; none of them is shown on this
            // pass.
            Utils.fragmentAdd((BaseActivity) getActivity(), R.id.container, new TutorialFragment(), TutorialFragment.class.getName());
        } else {
            // When usage access is missing, the dialog is shown and the notice and update check
            // wait for a later creation.
            if (showUsageAccessDialog()) {
                // Show App Usage Permission
            } else {
                // Show "High Temperature" Notification option
                boolean isHighTemperatureNotificationEnableViewed = AppPreferences.getInstance(getActivity()).prefs.getBoolean("isHighTemperatureNotificationEnableViewed", false);
                // Shown once: the flag is written only when the user presses OK, and the dialog
                // cannot be cancelled any other way.
                if (!isHighTemperatureNotificationEnableViewed) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(builder.getContext().getText(R.string.high_temperature_notification));
                    builder.setMessage(R.string.high_temperature_notification_message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Mark that the dialog already viewed to avoid popup in future
                                    AppPreferences.getInstance(getActivity()).prefs.edit().putBoolean("isHighTemperatureNotificationEnableViewed", true).commit();
                                    dialog.dismiss();
                                }
                            }).setCancelable(false).create().show();
                } else {
                    // Check Update
                    UpdateDialogManager.Builder managerBuilder = UpdateDialogManager.builder(getActivity());
                    // This fragment is the listener, so a needed update ends in its own
                    // showUpdateDialog.
                    managerBuilder.listener = this;
                    UpdateDialogManager updateDialogManager = new UpdateDialogManager(managerBuilder.context, managerBuilder.listener);
                    FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
                    // The update callback runs only when Remote Config flags a forced update and
                    // its version string differs from the installed one. TextUtils.equals treats
                    // two nulls as equal. Every other case resets the session count.
                    if (remoteConfig.getBoolean("force_update_required")) {
                        String currentVersion = remoteConfig.getString("force_update_current_version");
                        String appVersion = UpdateDialogManager.getAppVersion(updateDialogManager.context);
                        String storeUrl = remoteConfig.getString("force_update_store_url");
                        Log.i("UpdateDialogManager", "check: currentVersion=" + currentVersion + ", appVersion=" + appVersion);
                        if (!TextUtils.equals(currentVersion, appVersion) && updateDialogManager.listener != null) {
                            updateDialogManager.listener.showUpdateDialog(storeUrl);
                        } else {
                            ((CM) updateDialogManager.context.getApplicationContext()).getSettingsStore().resetUpdateDialogSessionCount();
                        }
                    } else {
                        ((CM) updateDialogManager.context.getApplicationContext()).getSettingsStore().resetUpdateDialogSessionCount();
                    }
                }
            }
        }

        // isNotificationEnable defaults to true, so the service starts unless the user turned it
        // off. The isServiceRunning check keeps an already running service from being started
        // again.
        if (prefs.getBoolean("isNotificationEnable", true)) {
            boolean isServiceRunning = AppUtils.isServiceRunning(getApp(), NotificationService.class);
            if (!isServiceRunning) {
                Intent notIntent = new Intent(getActivity(), NotificationService.class);
                getActivity().startService(notIntent);
                Log.d(TAG, "onCreateView: notification service started");
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is tracked on every resume, not only on creation.
        getApp().trackScreen(screenName);
        if (!suppressPermissionCheck) { // If suppressPermissionCheck is true then we would not show 'Permission not Granted'
            showUsageAccessDialog();
        }
    }
}
