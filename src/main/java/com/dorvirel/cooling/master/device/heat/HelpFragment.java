/*
 * Shows the help tips screen: the view is inflated, the banner ad view is hidden, the screen's ad
 * is requested and the list is set up with an empty view. HelpAdapter needs the width of a native
 * ad card, so an invisible card is added to the root. The first draw that reports a positive width
 * creates the adapter, scrolls to the requested position and removes the card.
 * runningApplicationList holds ignored apps. LoadApplications rebuilds it from installed packages
 * and the ignore-list table, and onClick deletes checked entries from that table.
 */
package com.dorvirel.cooling.master.device.heat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvirel.cooling.master.device.heat.util.ObserveDrawAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HelpFragment extends CircleFragment implements IOnForeground, IAttachAd {

    public static final String TAG = HelpFragment.class.getSimpleName();

    private RecyclerViewEmptySupport rvApplicationList;
    private ViewGroup mAdViewContainer;
    private HelpAdapter adapter;
    private int nativeCardWidth;
    /**
     * Ignored apps shown with icon, label and checked state; filled by LoadApplications and pruned
     * by onClick.
     */
    private List<RunningItem> runningApplicationList;
    /**
     * Key used both for showing this screen's ad and for screen tracking in onResume.
     */
    private String mScreenName = "HelpFragment";

    public HelpFragment() {
        runningApplicationList = new ArrayList<>();
    }

    public static Fragment getInstance(int cx, int cy) {
        return getInstance(0, cx, cy);
    }

    /**
     * Stores position, cx and cy as arguments. calculateSize reads position to scroll the list
     * once the adapter exists.
     */
    public static Fragment getInstance(int position, int cx, int cy) {
        HelpFragment fragment = new HelpFragment();
        Bundle extra = new Bundle();
        extra.putInt("position", position);
        extra.putInt("cx", cx);
        extra.putInt("cy", cy);
        fragment.setArguments(extra);
        return fragment;

    }

    /**
     * Order matters: the list must be found and given its layout manager before calculateSize
     * runs, because its draw callback later sets the adapter on it. Until then adapter stays null.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.help_list_layout, container, false);
        registerAnimation(rootView);
        configToolBar();
        adSettings(rootView);

        //ad for this screen

        getApp().getAdStore().showAd(mScreenName);

        rvApplicationList = (RecyclerViewEmptySupport) rootView.findViewById(R.id.rv_application_list);
        rootView.findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                HelpFragment.this.onClick(view);
            }
        });


        rvApplicationList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvApplicationList.setEmptyView(rootView.findViewById(R.id.tv_empty));

        calculateSize(inflater, (ViewGroup) rootView);
        return rootView;
    }

    /**
     * Learns the ad card width by drawing a throwaway card, because HelpAdapter needs that width
     * at construction to size its ads.
     */
    private void calculateSize(final LayoutInflater inflater, final ViewGroup rootView) {
        // Calculate the width of a native express ad before the ad is loaded.
        //native height will be calculated inside the view

        final View vNativeCard = inflater.inflate(R.layout.native_express_ad_container, rootView, false);
        new ObserveDrawAction(vNativeCard, false, new ObserveDrawAction.OnDraw() {
            @Override
            public void onDraw(View view, ObserveDrawAction observeDrawAction) {
                // A draw can arrive before layout gives the card a width. A zero width is logged,
                // and the callback waits for a later draw.
                nativeCardWidth = view.findViewById(R.id.ad_card_view).getWidth();
                if (nativeCardWidth > 0) {
                    observeDrawAction.setUnRegister(true);
                    // This guard stops later draws from building a second adapter and resetting
                    // the list.
                    if (adapter == null) {
                        adapter = new HelpAdapter(getActivity(), nativeCardWidth);
                        rvApplicationList.setAdapter(adapter);
                        if (getArguments() != null) {
                            Bundle extra = getArguments();
                            if (extra.containsKey("position")) {
                                int position = extra.getInt("position");
                                // Scrolls only to an existing row. For example, the default
                                // position 0 is valid whenever the adapter has at least one item.
                                if (adapter.getItemCount() > position)
                                    rvApplicationList.scrollToPosition(position);
                            }
                        }
                    }
                    // The card exists only for measuring, so it leaves the layout once its width
                    // is known.
                    if (view.getParent() != null) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    Log.d(TAG, "onDraw: vNativeCard width " + nativeCardWidth);
                } else {
                    Log.d(TAG, "onDraw: vNativeCard width still need to be calculated");
                }

            }
        });
        // Unlike GONE, INVISIBLE still takes part in layout, so the card gets a real width.
        vNativeCard.setVisibility(View.INVISIBLE); //need to call visibility, as the drawobserver needs to call draw on the view
        rootView.addView(vNativeCard);
    }


    /**
     * Hides the banner placeholder; attachAd later adds ad views to the same container.
     */
    private void adSettings(View rootView) {
        mAdViewContainer = (ViewGroup) rootView.findViewById(R.id.ad_view_container);
        View adView = mAdViewContainer.findViewById(R.id.ad_view);
        adView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void configToolBar() {

    }

    /**
     * Reports this screen to the app's tracking each time it resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        getApp().trackScreen(mScreenName);
    }


    /**
     * Shared with the back button listener; ids not listed here are ignored.
     */
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_next:
                // Removing at i shifts the next entry into slot i, so i-- rechecks that slot.
                // Example: [A checked, B checked, C] removes A, then B from index 0, leaving [C].
                for (int i = 0; i < runningApplicationList.size(); i++) {
                    if (runningApplicationList.get(i).isChk()) {
                        // Deletes the package from the ignore-list table before dropping the row.
                        CM.getDatabase(getActivity()).getIgnoreListTable().deleteApp(runningApplicationList.get(i).getPak());
                        runningApplicationList.remove(i);
                        i--;
                    }

                }
                adapter.notifyDataSetChanged();

                break;
            case R.id.img_add:
                startActivity(new Intent(getActivity(), AddToIgnoreListFragment.class));
                break;
            case R.id.img_back:
                onBackPressed();
                break;
        }

    }

    /**
     * Puts an ad view into the container found in adSettings, so onCreateView must have run first.
     */
    @Override
    public void attachAd(View ad) {
        mAdViewContainer.addView(ad);
    }

    /**
     * Turns touches on RecyclerView children into ClickListener calls with the child's adapter
     * position.
     */
    static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press is reported from inside the detector, using the child under the
                    // press point.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildPosition(child));
            }
            // Never intercepts, so children and scrolling still receive every event.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }


    @Override
    public void onForeground() {
    }

    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Rebuilds runningApplicationList off the main thread while a blocking progress dialog shows.
     * It holds the fragment weakly so a running task does not keep it alive, and each phase
     * cancels or does nothing if the fragment has been collected.
     */
    public static class LoadApplications extends AsyncTask<String, Void, String> {
        ProgressDialog dialog;
        int usedRamPercent;
        WeakReference<HelpFragment> fragmentRef;

        LoadApplications(HelpFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            HelpFragment fragment = fragmentRef.get();
            if (fragment == null) {
                cancel(true);
            } else {
                dialog = new ProgressDialog(fragment.getActivity());
                // Non-cancelable and indeterminate, so the user waits until onPostExecute
                // dismisses it.
                dialog.setCancelable(false);
                dialog.setIndeterminate(true);
                dialog.setMessage(fragment.getString(R.string.msg_wait_scanning_apps));
                dialog.show();
                // Clears the old rows before the scan, so the list shows empty meanwhile.
                fragment.runningApplicationList.clear();
                fragment.adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            HelpFragment fragment = fragmentRef.get();
            if (fragment == null || isCancelled()) {
                // Fragment already gone or task cancelled
            } else {

                // Any exception from dismissing the dialog or refreshing the adapter is swallowed.
                try {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    fragment.adapter.notifyDataSetChanged();

                } catch (Exception ignore) {
                }
            }

        }

        /**
         * Keeps only ignored packages that are still installed; an ignored package with no
         * installed match is deleted from the ignore-list table. Each match adds one entry, so a
         * package listed twice among installed apps appears twice. Always returns null.
         */
        @Override
        protected String doInBackground(String... strings) {
            HelpFragment fragment = fragmentRef.get();
            if (fragment == null) {
                cancel(true);
                return null;
            }
            fragment.runningApplicationList.clear();
            List<RunningItem> installedAppList = new Utils().RefreshInstallAppList(fragment.getActivity());
            List<String> ignoreList = CM.getDatabase(fragment.getActivity()).getIgnoreListTable().getIgnoredApps();
            for (String ignoredPak : ignoreList) {
                boolean isRemove = true;
                for (int i = 0; i < installedAppList.size(); i++) {
                    if (ignoredPak.equals(installedAppList.get(i).getPak())) {
                        RunningItem runningItem = new RunningItem();
                        runningItem.setPak(ignoredPak);
                        fillData(fragment.getActivity().getPackageManager(), runningItem);
                        fragment.runningApplicationList.add(runningItem);
                        isRemove = false;
                    }
                }
                if (isRemove) {
                    CM.getDatabase(fragment.getActivity()).getIgnoreListTable().deleteApp(ignoredPak);
                }
            }
            return null;
        }


        /**
         * Fills the icon and label from the package manager; a null or empty package name is left
         * untouched. A missing package prints its stack trace and leaves the icon null and the
         * label empty.
         */
        private void fillData(PackageManager pm, RunningItem item) {
            if (item.getPak() != null) {
                String temp = item.getPak();
                if (!temp.equals("")) {
                    Drawable drawable = null;
                    try {

                        drawable = pm.getApplicationIcon(
                                pm.getApplicationInfo(item.getPak(),
                                        PackageManager.GET_META_DATA));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    item.setIcon(drawable);

                    CharSequence Pname = "";
                    try {
                        Pname = pm.getApplicationLabel(pm.getApplicationInfo(item.getPak(),
                                PackageManager.GET_META_DATA));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    item.setLabel(Pname);
                }
            }
        }
    }

    /**
     * Binds runningApplicationList rows from the live list, so callers must notify after changing
     * it.
     */
    public class Adapter extends RecyclerView.Adapter<MyViewHolder> {
        /**
         * Initialised when the adapter is constructed, so the fragment must be attached to an
         * activity at that moment.
         */
        LayoutInflater inflater = getActivity().getLayoutInflater();

        @Override
        public MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

            return new MyViewHolder(inflater.inflate(R.layout.running_item, null));
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            RunningItem item = runningApplicationList.get(position);
            holder.tvTitle.setText(item.getLabel());
            // An app without an icon falls back to a bundled drawable.
            if (item.getIcon() != null) {
                holder.imgIcon.setImageDrawable(item.getIcon());
            } else {
                holder.imgIcon.setImageResource(R.drawable.battery_level_0);
            }
            // Set on every bind, because a recycled holder keeps the previous row's checked state.
            holder.chkBox.setChecked(item.isChk());

        }

        @Override
        public int getItemCount() {
            return runningApplicationList.size();
        }
    }

    /**
     * Looks up the title, icon and checkbox once per inflated row.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle;
        ImageView imgIcon;
        CheckBox chkBox;


        public MyViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            imgIcon = (ImageView) itemView.findViewById(R.id.img_icon);
            chkBox = (CheckBox) itemView.findViewById(R.id.chk_box);
        }
    }
}
