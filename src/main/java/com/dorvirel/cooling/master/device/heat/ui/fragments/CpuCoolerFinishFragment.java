/*
 * Shows the result screen after a cooling run as a fragment: its arguments carry a CoolerStatus
 * and an x/y point, which onCreateView hands to CpuCoolerFinishFragmentAdapter to fill a
 * RecyclerView with a result header and help tips. The tips button adds a HelpFragment and the
 * finish button closes the activity. Back navigation pops the back stack up to and including an
 * earlier list or cooling fragment, on Lollipop and later after a 600 ms shrinking circular
 * reveal. A pop requested while the fragment is not running is kept in the state bundle and
 * replayed by pendingPopFragmentActions on the next onCreateView or onResume.
 */
package com.dorvirel.cooling.master.device.heat.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.dorvirel.cooling.master.device.heat.ApplicationListFragment;
import com.dorvirel.cooling.master.device.heat.BaseActivity;
import com.dorvirel.cooling.master.device.heat.CircleFragment;
import com.dorvirel.cooling.master.device.heat.CoolerStatus;
import com.dorvirel.cooling.master.device.heat.CoolingFragment;
import com.dorvirel.cooling.master.device.heat.HelpAdapter;
import com.dorvirel.cooling.master.device.heat.HelpFragment;
import com.dorvirel.cooling.master.device.heat.IAttachAd;
import com.dorvirel.cooling.master.device.heat.IPopBackStack;
import com.dorvirel.cooling.master.device.heat.R;
import com.dorvirel.cooling.master.device.heat.Utils;

import java.util.List;

public class CpuCoolerFinishFragment extends CircleFragment implements View.OnClickListener, IAttachAd {
    public static final String TAG = "CpuCoolerFinishFragment";

    private ImageView imgDone;
    private ViewGroup llCoolTvContainer, vgParent;
    private List<HelpAdapter.HelpListItem> helpList;
    private RecyclerView recyclerView;
    private CpuCoolerFinishFragmentAdapter adapter;
    private SharedPreferences preferences;


    private CoolerStatus mCoolerStatus;
    int cx, cy;
    private String mScreenName = TAG;

    /**
     * Packs the status and the reveal origin into the arguments bundle so they survive recreation;
     * the keys "coolerStatus", "cx" and "cy" must match the reads in onCreate, onCreateView and
     * the back handlers.
     */
    public static Fragment getInstance(CoolerStatus coolerStatus, int cx, int cy) {

        Bundle bundle = new Bundle();
        bundle.putParcelable("coolerStatus", coolerStatus);
        bundle.putInt("cx", cx);
        bundle.putInt("cy", cy);
        Fragment fragment = new CpuCoolerFinishFragment();
        fragment.setArguments(bundle);
        return fragment;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built by getInstance, since the arguments bundle is read
        // without a null check.
        mCoolerStatus = (CoolerStatus) getArguments().get("coolerStatus");
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Replays a pop stored by popFragment before the layout is built, so a back action
        // requested while the fragment was stopped still takes effect.
        pendingPopFragmentActions();
        View view = inflater.inflate(R.layout.cpu_cool_finish_layout, container, false);
        this.vgParent = (ViewGroup) view;
        registerAnimation(view);
        adSettings(view);
        // The ad is requested under mScreenName, which stays equal to TAG.
        getApp().getAdStore().showAd(mScreenName);

        view.findViewById(R.id.root_layout).setOnClickListener(this);
        view.findViewById(R.id.btn_finish).setOnClickListener(this);
        view.findViewById(R.id.btnTips).setOnClickListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_help_tips);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new CpuCoolerFinishFragmentAdapter(getActivity(), mCoolerStatus);
        // Must run before setAdapter: view holders copy cx and cy when they are created, and a
        // tip's read-more button opens its HelpFragment from that point.
        adapter.setAnimationStartPoint(getArguments().getInt("cx"),getArguments().getInt("cy"));
        recyclerView.setAdapter(Utils.addAnimationToAdapter(view.findViewById(R.id.btn_finish), adapter));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().trackScreen(mScreenName);
        // Checked again on resume, because a pop may have been stored after onCreateView last ran.
        pendingPopFragmentActions();
    }

    private void adSettings(View view) {
    }

    @Override
    public void attachAd(final View view) {
    }

    /**
     * Sets cx to the root's width and cy to half its height, the right edge at mid height; for a
     * 1080 by 1920 root that is cx 1080, cy 960. Before Honeycomb, or before onCreateView has set
     * vgParent, both are 0.
     */
    private void updatePosition() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (vgParent != null) {
                cx = vgParent.getWidth();
                cy = vgParent.getHeight() / 2;
            } else {
                cx = 0;
                cy = 0;
            }
        } else {
            cx = 0;
            cy = 0;
        }
    }

    @Override
    public void onClick(View v) {
        // Recomputed on each click so the help screen opens from the current layout size instead
        // of the argument values.
        updatePosition();
        // A click on root_layout matches neither case and only updates the position.
        switch (v.getId()) {
            case R.id.btnTips:

                Activity act = Utils.getActFromCxt(v.getContext());
                if (act != null && act instanceof BaseActivity) {
                    Utils.fragmentAdd((BaseActivity) act, R.id.container, HelpFragment.getInstance(cx, cy), HelpFragment.TAG);
                }
                break;
            case R.id.btn_finish:
                if (getActivity() != null) {
                    getActivity().finish();

                }
                break;
        }
    }

    /**
     * First asks an IPopBackStack activity to pop up to and including the list fragment, then
     * picks a path by which earlier fragment is still found by tag: the list first, then the
     * cooling fragment, otherwise the default handling.
     */
    @Override
    public void onBackPressed() {
        if (getActivity() instanceof IPopBackStack) {
            ((IPopBackStack) getActivity()).popBackStack(ApplicationListFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        if (getFragmentManager().findFragmentByTag(ApplicationListFragment.TAG) != null) {
            Log.d(TAG, "onBackPressed: ALF");
            onBackPressedALF();
        } else if (getFragmentManager().findFragmentByTag(CoolingFragment.TAG) != null) {
            Log.d(TAG, "onBackPressed: CF");
            onBackPressedCF();
        } else {
            Log.w(TAG, "onBackPressed: Simple");
            super.onBackPressed();
        }
    }

    private void onBackPressedALF() {
        // The circle is centred at (0, cy) and shrinks from the diagonal of the animation area to
        // zero; for a 1080 by 1920 area, hypot gives about 2202.9, cast down to 2202.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isAnimationEnabled() && getView() != null) {
            // Reads cy from the arguments, not the field that updatePosition overwrites; this
            // local shadows that field.
            int cy = getArguments().getInt("cy");
            int endRadius = (int) Math.hypot(getAnimationWidth(), getAnimationHeight());
            Fragment fragmentHome = getFragmentManager().findFragmentByTag(ApplicationListFragment.TAG);
            if (fragmentHome != null && fragmentHome.getView() != null) {
                fragmentHome.getView().setVisibility(View.INVISIBLE);
            }

            Animator a = ViewAnimationUtils
                    .createCircularReveal(getView(), 0, cy, endRadius, 0);
            a.setInterpolator(new DecelerateInterpolator(2));
            a.setDuration(600);

            a.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The animation can end after the view is destroyed, so the pop is skipped
                    // when there is no view.
                    if (getView() == null) {
                        return;
                    }
                    // The reveal clip is dropped when the animator ends, so without this the full
                    // view would show again until the pop removes it.
                    getView().setVisibility(View.INVISIBLE);
                    popFragment(ApplicationListFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            });
            a.start();
        } else if (getActivity() != null) {
            popFragment(ApplicationListFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    // Runs a back stack pop that was deferred while the fragment was not running.
    private void pendingPopFragmentActions() {
        // Both keys must be present; they are removed after the pop so a stored pop runs only
        // once.
        if (getCurrentStateBundle().containsKey("tag") && getCurrentStateBundle().containsKey("flag")) {
            String tag = getCurrentStateBundle().getString("tag");
            int flag = getCurrentStateBundle().getInt("flag");
            getFragmentManager().popBackStack(tag, flag);
            Log.d(TAG, "popFragment: tag: " + tag + ", flag: " + flag);
            getCurrentStateBundle().remove("tag");
            getCurrentStateBundle().remove("flag");
        }
    }

    /**
     * When isFragmentRunning reports false, the tag and flag are stored and saved instead of
     * popping, for pendingPopFragmentActions to replay later.
     */
    private void popFragment(String tag, int flag) {
        Log.d(TAG, "popFragment: tag: " + tag + ", flag: " + flag);
        if (isFragmentRunning()) {
            getFragmentManager().popBackStack(tag, flag);
        } else {
            getCurrentStateBundle().putString("tag", tag);
            getCurrentStateBundle().putInt("flag", flag);
            saveCurrentStateBundle();
        }
    }

    /**
     * Same sequence as onBackPressedALF, but it hides the cooling fragment and pops to and
     * including it.
     */
    private void onBackPressedCF() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isAnimationEnabled() && getView() != null) {
            int cy = getArguments().getInt("cy");
            int endRadius = (int) Math.hypot(getAnimationWidth(), getAnimationHeight());
            Fragment fragmentCF = getFragmentManager().findFragmentByTag(CoolingFragment.TAG);
            if (fragmentCF != null && fragmentCF.getView() != null) {
                fragmentCF.getView().setVisibility(View.INVISIBLE);
            }

            Animator a = ViewAnimationUtils
                    .createCircularReveal(getView(), 0, cy, endRadius, 0);
            a.setInterpolator(new DecelerateInterpolator(2));
            a.setDuration(600);

            a.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (getView() == null) {
                        return;
                    }
                    getView().setVisibility(View.INVISIBLE);
                    popFragment(CoolingFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            });
            a.start();
        } else if (getActivity() != null) {
            popFragment(CoolingFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
