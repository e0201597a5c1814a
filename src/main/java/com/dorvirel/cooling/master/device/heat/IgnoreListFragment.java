/*
 * Lists the packages stored in the ignore list table and lets the user tick rows and remove the
 * ticked packages from the table; the add button opens AddToIgnoreListFragment. On resume, unless
 * an earlier scan is still alive, a LoadApplications task clears the list on the main thread. In
 * the background it matches ignored package names against installed apps, and on the main thread
 * it fills runningApplicationList, which Adapter renders. runningApplicationList is the shared
 * state: the task, the adapter, the row-tap toggle and the next button all read or change it. The
 * fragment also hosts an ad container and passes its screen name to the app's ad store.
 */
package com.dorvirel.cooling.master.device.heat;

import android.app.ProgressDialog;
import android.content.Context;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IgnoreListFragment extends CircleFragment implements View.OnClickListener, IOnForeground, IAttachAd {
    public static final String TAG = IgnoreListFragment.class.getSimpleName();

    private RecyclerViewEmptySupport rvApplicationList;
    private List<RunningItem> runningApplicationList = new ArrayList<>();
    private Adapter adapter;
    private LoadApplications loadApplications;
    private String mScreenName = "IgnoreListFragment";
    private ViewGroup mAdViewContainer;

    /**
     * Stores cx and cy in the arguments under the keys "cx" and "cy"; this class never reads them
     * back itself.
     */
    public static Fragment getInstance(int cx, int cy) {
        Fragment f = new IgnoreListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("cx", cx);
        bundle.putInt("cy", cy);
        f.setArguments(bundle);

        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass's returned view is discarded; this fragment inflates its own layout
        // below.
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.ignore_list_layout, container, false);
        configToolBar();

        adSettings(rootView);

        // Hands mScreenName to the app's ad store, which decides whether anything is shown for
        // this screen.
        getApp().getAdStore().showAd(mScreenName);

        rvApplicationList = (RecyclerViewEmptySupport) rootView.findViewById(R.id.rv_application_list);

        View imgBack = rootView.findViewById(R.id.img_back);
        View imgAdd = rootView.findViewById(R.id.img_add);
        View btnNext = rootView.findViewById(R.id.btn_next);
        // The back, add and next controls are passed with the root view to registerAnimation.
        List<View> animationOnViewAtFragmentloading = new ArrayList<>();
        animationOnViewAtFragmentloading.add(imgBack);
        animationOnViewAtFragmentloading.add(imgAdd);
        animationOnViewAtFragmentloading.add(btnNext);

        registerAnimation(rootView, animationOnViewAtFragmentloading);

        imgBack.setOnClickListener(this);
        imgAdd.setOnClickListener(this);
        btnNext.setOnClickListener(this);

        rvApplicationList.setLayoutManager(new LinearLayoutManager(getActivity()));

        View emptyView = rootView.findViewById(R.id.tv_empty);
        // tv_empty becomes the list's empty view, so it stands in while runningApplicationList has
        // no rows.
        rvApplicationList.setEmptyView(emptyView);
        adapter = new Adapter();
        // The RecyclerView gets the adapter wrapped by Utils.addAnimationToAdapter, while the
        // fragment keeps the bare adapter, which is the one every notifyDataSetChanged call in
        // this class goes through.
        rvApplicationList.setAdapter(Utils.addAnimationToAdapter(rootView.findViewById(R.id.btn_next), adapter));

        // A single tap on a row flips that item's chk flag and redraws the list; a long press does
        // nothing. The position comes from RecyclerTouchListener below.
        rvApplicationList.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), rvApplicationList, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                if (runningApplicationList.get(position).isChk()) {
                    runningApplicationList.get(position).setChk(false);
                } else {
                    runningApplicationList.get(position).setChk(true);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        return rootView;
    }

    private void adSettings(View rootView) {
        mAdViewContainer = (ViewGroup) rootView.findViewById(R.id.ad_view_container);

        // Hides the ad_view child of the container; views passed to attachAd are added to the same
        // container.
        mAdViewContainer.findViewById(R.id.ad_view).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void configToolBar(){}

    @Override
    public void onResume() {
        super.onResume();
        getApp().trackScreen(mScreenName);

        // The list is rebuilt from the table on every resume, so entries added on the add screen
        // show up once this fragment resumes.
        onForeground();
    }

    @Override
    public void onForeground() {
        // A new scan starts only when Utils.isAsyncTaskDead reports the previous task dead, so a
        // running scan is not started a second time.
        if (Utils.isAsyncTaskDead(loadApplications)) {
            Log.d(TAG, "onForeground: LoadApplications Asyncktask");
            loadApplications = new LoadApplications(this);
            // Runs on the thread pool rather than the default serial executor, so the scan is not
            // queued behind other AsyncTasks.
            loadApplications.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                onBackPressed();
                break;
            case R.id.img_add:
                Utils.fragmentAdd((BaseActivity) getActivity(), R.id.container, AddToIgnoreListFragment.newInstance(), AddToIgnoreListFragment.TAG);
                break;
            case R.id.btn_next:
                // Removing index i shifts later rows down, so i-- makes the next pass re-check the
                // same index. Example: [A ticked, B ticked, C]: at i=0 A is removed, i goes back
                // to 0, B is removed, i goes back to 0 again, C is kept, and the loop ends.
                for (int i = 0; i < runningApplicationList.size(); i++) {
                    if (runningApplicationList.get(i).isChk()) {
                        // The package is deleted from the table before its row leaves the list, so
                        // a ticked row never disappears while its table entry stays.
                        CM.getDatabase(getActivity()).getIgnoreListTable().deleteApp(runningApplicationList.get(i).getPak());
                        runningApplicationList.remove(i);
                        i--;
                    }
                }

                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void attachAd(View view) {
        // Needs onCreateView to have run first, because mAdViewContainer is only set in
        // adSettings.
        mAdViewContainer.addView(view);
    }


    /**
     * Static, and it holds the fragment only through fragmentRef, so a running scan does not keep
     * a closed fragment in memory. Each instance is started once by onForeground.
     */
    public static class LoadApplications extends AsyncTask<String, Void, String> {
        WeakReference<IgnoreListFragment> fragmentRef;
        ProgressDialog dialog;
        int usedRamPercent;
        // Filled off the main thread and handed to the adapter's list in onPostExecute, with the
        // application context taken in onPreExecute, so a screen left meanwhile breaks nothing.
        private final List<RunningItem> loadedItems = new ArrayList<>();
        /**
         * The application context is captured on the main thread in onPreExecute, so
         * doInBackground never asks the fragment for its activity.
         */
        private Context context;

        LoadApplications(IgnoreListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            IgnoreListFragment fragment = fragmentRef.get();

            // With the fragment already gone the dialog is never created, and cancel(true) makes
            // onCancelled run instead of onPostExecute.
            if (fragment == null) {
                cancel(true);
                return;
            }

            context = fragment.getActivity().getApplicationContext();
            dialog = new ProgressDialog(fragment.getActivity());
            // The dialog cannot be dismissed by the user, so only onPostExecute or onCancelled
            // closes it.
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.setMessage(fragment.getString(R.string.msg_wait_scanning_apps));
            dialog.show();
            // The old rows are cleared on the main thread before the scan, so no stale entries
            // stay visible while the dialog is up.
            fragment.runningApplicationList.clear();
            fragment.adapter.notifyDataSetChanged();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // The user cannot close the dialog, so it goes with a cancelled scan too.
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            IgnoreListFragment fragment = fragmentRef.get();
            // A cancelled task or a released fragment leaves the UI untouched, but the dialog,
            // which the user cannot close, still goes.
            if (fragment == null || isCancelled()) {
                onCancelled();
                return;
            }

            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Rows reach the adapter's list only here, on the main thread, so the background
                // thread never touches a list the RecyclerView is reading.
                fragment.runningApplicationList.addAll(loadedItems);
                fragment.adapter.notifyDataSetChanged();
            } catch (Exception ignored) {
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            IgnoreListFragment fragment = fragmentRef.get();

            // The fragment is only checked for being alive; all lookups below go through the saved
            // application context.
            if (fragment == null) {
                cancel(true);
                return null;
            }

            loadedItems.clear();
            List<RunningItem> installedApps;
            List<String> ignoredPackages;
            Utils controller = new Utils();
            // The installed apps are compared to the ignored names by package name only.
            installedApps = controller.RefreshInstallAppList(context);
            boolean isUnInstalled;
            ignoredPackages = CM.getDatabase(context).getIgnoreListTable().getIgnoredApps();
            for (String pak : ignoredPackages) {
                // isUnInstalled stays true only when no installed entry matches pak.
                isUnInstalled = true;
                // The inner loop does not stop at the first match, so a package listed twice among
                // the installed apps would produce two rows.
                for (int i = 0; i < installedApps.size(); i++) {
                    if (pak.equals(installedApps.get(i).getPak())) {
                        isUnInstalled = false;
                        RunningItem item = new RunningItem();
                        item.setPak(pak);
                        fillData(context.getPackageManager(), item);
                        loadedItems.add(item);
                    }
                }

                // ignored apps that are no longer installed are dropped from the table
                if (isUnInstalled) {
                    CM.getDatabase(context).getIgnoreListTable().deleteApp(pak);
                }
            }

            // Sorted on the background thread, so onPostExecute only has to hand the list on.
            Collections.sort(loadedItems, new RiLabelComparator());

            return null;
        }

        /**
         * A null or empty package returns at once and leaves both icon and label unset. If a
         * lookup throws NameNotFoundException, the icon stays null, which the adapter shows as
         * battery_level_0, and the label stays "".
         */
        private void fillData(PackageManager packageManager, RunningItem
                runningItem) {
            if (runningItem.getPak() == null || runningItem.getPak().equals(""))
                return;
            Drawable appIcon = null;
            try {
                appIcon = packageManager.getApplicationIcon(packageManager.getApplicationInfo(runningItem.getPak(), PackageManager.GET_META_DATA));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            runningItem.setIcon(appIcon);
            CharSequence appLabel = "";
            try {
                appLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(runningItem.getPak(), PackageManager.GET_META_DATA));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            runningItem.setLabel(appLabel);
        }
    }

    /**
     * Inner class that reads the fragment's runningApplicationList directly. The inflater is taken
     * when the adapter is built, so it must be constructed while the fragment has an activity.
     */
    public class Adapter extends RecyclerView.Adapter<MyViewHolder> {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // The row is inflated without a parent.
            return new MyViewHolder(inflater.inflate(R.layout.running_item, null));
        }

        @Override
        public void onBindViewHolder(MyViewHolder myViewHolder, int i) {
            RunningItem item = runningApplicationList.get(i);

            myViewHolder.tvTitle.setText(item.getLabel());
            // Items without an icon get the battery_level_0 drawable, so a recycled row never
            // keeps another app's icon.
            if (item.getIcon() != null) {
                myViewHolder.imgIcon.setImageDrawable(item.getIcon());
            } else {
                myViewHolder.imgIcon.setImageResource(R.drawable.battery_level_0);
            }
            // The checkbox is set from the model on every bind, so recycled rows show the tick
            // state of their own item.
            myViewHolder.chkBox.setChecked(item.isChk());
        }

        @Override
        public int getItemCount() {
            return runningApplicationList.size();
        }
    }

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

    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Turns touches on the list into ClickListener calls. onInterceptTouchEvent always returns
     * false, so child views still receive every touch.
     */
    static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true here makes gestureDetector.onTouchEvent report true for the
                    // up event of a single tap, and that is the signal onInterceptTouchEvent uses
                    // for a click.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The pressed row is found from the coordinates of the long press; if no row
                    // lies under it, nothing is called.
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
            // The && short-circuits, so events that land on no row are never passed to
            // gestureDetector.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildPosition(child));
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
