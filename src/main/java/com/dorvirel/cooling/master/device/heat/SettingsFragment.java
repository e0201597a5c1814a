/*
 * Shows the settings list as SettingItem rows. A RecyclerItemClickListener turns a single tap into
 * onItemClick(position), which looks the row up in items and switches on its id. Toggle rows flip
 * a SharedPreferences flag and the row's checked state. Navigation rows add another fragment to
 * R.id.container through Utils.fragmentAdd. The remaining rows open a unit dialog, a feedback
 * email or a store page. The items list is shared by the adapter and the click handler, so an
 * adapter position always maps to the same row. Switching on id instead of position keeps actions
 * correct when the animation row is absent.
 */
package com.dorvirel.cooling.master.device.heat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Being an IAttachAd lets MainActivity move its shared banner into adContainer. onForeground is
 * empty, so becoming the top fragment again triggers nothing extra here.
 */
public class SettingsFragment extends CircleFragment implements IAttachAd, IOnForeground {

    public static final String TAG = SettingsFragment.class.getSimpleName();
    private SettingsAdapter adapter;
    /**
     * Outlives the view, so onCreateView clears it before rebuilding, or rows would be duplicated
     * when the view is recreated.
     */
    private ArrayList<SettingItem> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private SharedPreferences prefs;
    private ViewGroup rootView;
    private ViewGroup adContainer;
    /**
     * Kept as a field so the unit dialog's callback can change this row's detail without searching
     * the list.
     */
    private SettingItem temperatureItem;
    /**
     * Used both as the ad-store key in showAd and as the screen name in trackScreen.
     */
    private String fragmentTag = "SettingsFragment";

    public static Fragment newInstance(int cx, int cy) {
        Fragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt("cx", cx);
        args.putInt("cy", cy);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void attachAd(View view) {
        // adContainer is null until onCreateView runs, so the banner can only be attached once the
        // view exists.
        adContainer.addView(view);
    }

    @Override
    public final void onBackPressed() {
        // The back arrow in the layout calls this directly, so the fragment's own back handling
        // runs without going through MainActivity.onBackPressed.
        super.onBackPressed();
    }

    @Override
    public final void onForeground() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.settings_layout, null);
        rootView = ((ViewGroup)view);
        adContainer = ((ViewGroup)view.findViewById(R.id.ad_view_container));
        // Hides the layout's own ad view; the activity's shared banner arrives through attachAd
        // instead.
        adContainer.findViewById(R.id.ad_view).setVisibility(View.GONE);
        registerAnimation(view);
        getApp().getAdStore().showAd(fragmentTag);
        // The same default preferences file that MainActivity reads "isAnimationEnable" from at
        // startup.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        items.clear();
        // Below Lollipop the animation row is left out, so every later row moves up one position.
        // This is why clicks are dispatched by id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            items.add(new SettingItem(0, getString(R.string.animation), prefs.getBoolean("isAnimationEnable", true)));
        }
        items.add(new SettingItem(1, getString(R.string.sound), prefs.getBoolean("isSoundEnable", true)));
        SettingItem settingItem = new SettingItem(2, getString(R.string.notification));
        settingItem.subTitle = getString(R.string.notification_sub_title);
        items.add(settingItem);
        items.add(new SettingItem(3, getString(R.string.ignore_list)));
        // The subtitle is set after the item is added. This still works because the list holds the
        // same object.
        settingItem = new SettingItem(4, getString(R.string.combo_list), prefs.getBoolean("isComboListEnable", true));
        items.add(settingItem);
        settingItem.subTitle = getString(R.string.combo_list_sub_title);
        // A missing preference counts as Celsius, so a fresh install shows "°C".
        temperatureItem = new SettingItem(getString(R.string.temperature_unit), prefs.getBoolean("isTemperatureUnitCelsius", true) ? "°C" : "°F");
        items.add(temperatureItem);
        items.add(new SettingItem(6, getString(R.string.help)));
        items.add(new SettingItem(7, getString(R.string.more_apps)));
        items.add(new SettingItem(8, getString(R.string.rate_us)));
        items.add(new SettingItem(9, getString(R.string.feedback)));
        // Id 11 is added before id 10, so Special thanks is listed above About us. Ids need not
        // follow list order.
        items.add(new SettingItem(11, getString(R.string.special_thanks)));
        items.add(new SettingItem(10, getString(R.string.about_us)));
        recyclerView = ((RecyclerView)view.findViewById(R.id.rv_application_list));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new SettingsAdapter();
        recyclerView.setAdapter(adapter);
        view.findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clickedView) {
                onBackPressed();
            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new OnItemClickListener() {
            // Recomputed on every click, so the reveal origin follows the root view's current
            // size.
            int cx;
            int cy;

            @Override
            public final void onItemClick(int position) {
                // Reveal origin for the opened fragment
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (rootView != null)) {
                    // A 1080x1920 root gives cx = 1080 and cy = 960, the middle of the right edge.
                    cx = rootView.getWidth();
                    cy = (rootView.getHeight() / 2);
                } else {
                    cx = 0;
                    cy = 0;
                }

                final SettingItem item = items.get(position);
                switch (item.id) {
                    case 0:
                        // The new state is the opposite of the stored preference, not of
                        // item.checked. commit() writes synchronously. The activity is told
                        // through IAnimationSettings so its animationEnabled flag changes without
                        // a restart.
                        if (prefs.getBoolean("isAnimationEnable", true)) {
                            item.checked = false;
                            prefs.edit().putBoolean("isAnimationEnable", false).commit();
                            ((IAnimationSettings) getActivity()).setIsAnimationEnable(false);
                        } else {
                            item.checked = true;
                            prefs.edit().putBoolean("isAnimationEnable", true).commit();
                            ((IAnimationSettings) getActivity()).setIsAnimationEnable(true);
                        }
                        break;
                    case 1:
                        // Same flip as the animation row, but nothing else is notified. Readers
                        // pick up the preference when they next read it.
                        if(prefs.getBoolean("isSoundEnable", true)) {
                            item.checked = false;
                            prefs.edit().putBoolean("isSoundEnable", false).commit();
                        } else {
                            item.checked = true;
                            prefs.edit().putBoolean("isSoundEnable", true).commit();
                        }
                        break;
                    case 2:
                        // The target's TAG becomes the fragment tag, which MainActivity later
                        // looks up by back-stack entry name.
                        Utils.fragmentAdd((BaseActivity)SettingsFragment.this.getActivity(), R.id.container, TemperatureNotificationSettingsFragment.newInstance(cx, cy), TemperatureNotificationSettingsFragment.TAG);
                        break;
                    case 3:
                        Utils.fragmentAdd((BaseActivity)SettingsFragment.this.getActivity(), R.id.container, IgnoreListFragment.getInstance(cx, cy), IgnoreListFragment.TAG);
                        break;
                    case 4:
                        if(prefs.getBoolean("isComboListEnable", true)) {
                            item.checked = false;
                            prefs.edit().putBoolean("isComboListEnable", false).commit();
                        } else {
                            item.checked = true;
                            prefs.edit().putBoolean("isComboListEnable", true).commit();
                        }
                        break;
                    case 5:
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                        String[] unitLabels = {"°C", "°F"};
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // which is the index into unitLabels, so 0 selects Celsius and 1
                                // selects Fahrenheit. apply() writes the change asynchronously.
                                switch (which) {
                                    case 0:
                                        prefs.edit().putBoolean("isTemperatureUnitCelsius", true).apply();
                                        temperatureItem.detail = "°C";
                                        break;
                                    case 1:
                                        prefs.edit().putBoolean("isTemperatureUnitCelsius", false).apply();
                                        temperatureItem.detail = "°F";
                                        break;
                                }
                                // Redraws the list so the temperature row shows its new unit.
                                SettingsFragment.this.adapter.notifyDataSetChanged();
                            }
                        };
                        // Dialog list items and their click listener
                        builder.setItems(unitLabels, onClickListener);
                        builder.show();
                        break;
                    case 6:
                        Utils.fragmentAdd((BaseActivity)getActivity(), R.id.container, HelpFragment.getInstance(cx, cy), HelpFragment.TAG);
                        break;
                    case 7:
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000"));
                        startActivity(i);
                        break;
                    case 8:
                        // Built from the running package name, so the link opens this app's own
                        // store listing.
                        Intent rateUsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName()));
                        startActivity(rateUsIntent);
                        break;
                    case 9:
                        try {
                            String androidVersion = Build.VERSION.RELEASE;
                            String hardwareModel = Build.MODEL;
                            PackageManager pm = getActivity().getPackageManager();
                            PackageInfo packageInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
                            String version = packageInfo.versionName;
                            String appName = getString(R.string.app_name);
                            // With app name "Cooler", versionName "1.2", MODEL "M1" and release
                            // "9", the subject reads "Feedback - Cooler 1.2[M1-9]".
                            StringBuilder subjectBuilder = new StringBuilder();
                            subjectBuilder.append("Feedback - ").append(appName).append(" ").append(version).append("[");
                            subjectBuilder.append(hardwareModel);
                            subjectBuilder.append("-").append(androidVersion).append("]");
                            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            // The rfc822 type limits the chooser to apps that handle email
                            // messages.
                            emailIntent.setType("message/rfc822");
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@developer.example"});
                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectBuilder.toString());
                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                            SettingsFragment.this.startActivity(emailIntent);
                        } catch (Exception e) {
                             Toast.makeText(getActivity(), getString(R.string.e_msg_email_app_not_found), Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 10:
                        Utils.fragmentAdd((BaseActivity)getActivity(), R.id.container, AboutFragment.newInstance(cx, cy), AboutFragment.TAG);
                        break;
                    case 11:
                        Utils.fragmentAdd((BaseActivity)getActivity(), R.id.container, SpecialThanksFragment.newInstance(cx, cy), SpecialThanksFragment.TAG);
                }

                // Runs after every click, so a toggled row's checkbox is redrawn from its updated
                // checked field.
                SettingsFragment.this.adapter.notifyDataSetChanged();
            }
        }));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().trackScreen(fragmentTag);
    }

    public static interface OnItemClickListener {

        void onItemClick(int position);
    }

    /**
     * There are three constructors: a plain row, a toggle row with hasToggle set, and the
     * temperature-unit row with its fixed id 5. Rows without a toggle keep hasToggle false, so
     * their checkbox is hidden.
     */
    public final class SettingItem {

        boolean checked;
        boolean hasToggle;
        int id;
        String detail;
        String subTitle;
        String title;

        SettingItem(int id, String title) {
            this.id = id;
            this.title = title;
            // Gives plain rows an empty detail text instead of null when they are bound.
            detail = "";
        }

        // Temperature unit entry, shown with its current unit as detail
        SettingItem (String title, String detail) {
            // Fixed to 5 so that the click switch reaches the unit dialog case.
            id = 5;
            this.title = title;
            this.detail = detail;
        }

        SettingItem(int id, String title, boolean checked) {
            this.id = id;
            this.title = title;
            hasToggle = true;
            this.checked = checked;
            detail = "";
        }
    }

    /**
     * Looks up the row's child views once per holder so that binding does not repeat findViewById.
     */
    public final class SettingViewHolder extends RecyclerView.ViewHolder {

        TextView detailView;
        ImageView iconView;
        TextView subTitleView;
        TextView titleView;
        CheckBox checkBox;

        public SettingViewHolder(View itemView) {
            super(itemView);
            titleView = ((TextView)itemView.findViewById(R.id.tv_title));
            subTitleView = ((TextView)itemView.findViewById(R.id.tv_sub_title));
            detailView = ((TextView)itemView.findViewById(R.id.tv_detail));
            iconView = ((ImageView)itemView.findViewById(R.id.img_icon));
            checkBox = ((CheckBox)itemView.findViewById(R.id.chk_box));
        }
    }

    public final class SettingsAdapter extends RecyclerView.Adapter {

        /**
         * Initialized when the adapter is built in onCreateView, which needs the fragment to be
         * attached to its activity.
         */
        LayoutInflater inflater = getActivity().getLayoutInflater();

        @Override
        public final int getItemCount() {
            return items.size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SettingViewHolder(inflater.inflate(R.layout.setting_item, null));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SettingViewHolder settingViewHolder = (SettingViewHolder)holder;
            SettingItem item = items.get(position);
            settingViewHolder.titleView.setText(item.title);
            settingViewHolder.detailView.setText(item.detail);
            // Only rows that were given a subtitle, here notification and combo list, show the
            // second line.
            if (item.subTitle == null) {
                settingViewHolder.subTitleView.setVisibility(View.GONE);
            } else {
                settingViewHolder.subTitleView.setVisibility(View.VISIBLE);
                settingViewHolder.subTitleView.setText(item.subTitle);
            }
            // Both visibility and checked state are set on every bind because holders are recycled
            // and may still show another row's state. INVISIBLE keeps the checkbox's layout space,
            // unlike GONE.
            if (item.hasToggle) {
                settingViewHolder.checkBox.setVisibility(View.VISIBLE);
                if (item.checked) {
                    settingViewHolder.checkBox.setChecked(true);
                } else {
                    settingViewHolder.checkBox.setChecked(false);
                }
            } else {
                settingViewHolder.checkBox.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Turns single taps on rows into onItemClick calls without consuming any touch events.
     */
    static final class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener
    {
        private GestureDetector gestureDetector;
        private OnItemClickListener itemClickListener;
        private int lastPosition;

        public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, final OnItemClickListener itemClickListener) {
            
            this.itemClickListener = itemClickListener;
            // Used only to decide whether an event ends a single tap. Scrolling and flinging are
            // left to the RecyclerView.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public final boolean onSingleTapUp(MotionEvent event) {
                    // Returning true makes the detector report the up event of a single tap, and
                    // that event is what triggers the click.
                    return true;
                }

                @Override
                public final void onLongPress(MotionEvent event) {
                    View childView = recyclerView.findChildViewUnder(event.getX(), event.getY());
                    if ((childView != null) && (itemClickListener != null)) {
                        recyclerView.getChildAdapterPosition(childView);
                    }
                }
            });
        }

        @Override
        public final boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
            View childView = view.findChildViewUnder(event.getX(), event.getY());
            // Thanks to short-circuit evaluation, the detector only sees events that land on a
            // child row. A tap that starts over empty space cannot complete a tap sequence.
            if ((childView != null) && (itemClickListener != null) && (gestureDetector.onTouchEvent(event))) {
                lastPosition = view.getChildAdapterPosition(childView);
                // NO_POSITION is returned for a row that is being removed or not yet laid out, and
                // such taps are ignored.
                if (lastPosition != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(lastPosition);
                }
            }
            // Never intercepting leaves scrolling and child views' own touch handling intact. For
            // the same reason, the RecyclerView never calls onTouchEvent below for this listener.
            return false;
        }

        @Override
        public final void onTouchEvent(RecyclerView view, MotionEvent event) {
        }

        @Override
        public final void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
