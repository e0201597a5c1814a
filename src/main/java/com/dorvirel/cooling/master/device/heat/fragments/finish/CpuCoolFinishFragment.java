/*
 * Shows the screen that follows a finished cool-down. It reads a CoolerStatus and a reveal point
 * (cx, cy) from its arguments, passes both to HelpTipsAdapter for the tips list, and adds any ad
 * views handed to attachAd into its ad container. On back press it first tries
 * ApplicationListFragment, then CoolingFragment, and pops the one it finds; on Lollipop and later
 * with animation enabled, a shrinking circular reveal of this view plays before the pop. A pop
 * requested while the fragment is not running is stored in the state bundle under "tag" and
 * "flag", and popPendingFragment replays it in onCreateView and onResume.
 */
package com.dorvirel.cooling.master.device.heat.fragments.finish;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Bundle;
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

import com.dorvirel.cooling.master.device.heat.AppPreferences;
import com.dorvirel.cooling.master.device.heat.ApplicationListFragment;
import com.dorvirel.cooling.master.device.heat.CircleFragment;
import com.dorvirel.cooling.master.device.heat.CoolingFragment;
import com.dorvirel.cooling.master.device.heat.CoolerStatus;
import com.dorvirel.cooling.master.device.heat.R;
import com.dorvirel.cooling.master.device.heat.IAttachAd;
import com.dorvirel.cooling.master.device.heat.IPopBackStack;

public class CpuCoolFinishFragment extends CircleFragment implements View.OnClickListener,
    IAttachAd {

  public static final String TAG = CpuCoolFinishFragment.class.getSimpleName();
  private RecyclerView tipsRecycler;
  private HelpTipsAdapter tipsAdapter;
  private CoolerStatus coolerStatus;
  private ViewGroup adContainer;
  /**
   * Key used for both the ad store and screen tracking. It is a fixed string and does not match
   * TAG, which comes from the class name.
   */
  private String fragmentTag = "CpuCoolerFinishFragment";

  public CpuCoolFinishFragment() {
  }

  /**
   * Use this factory method to create a new instance of this fragment.
   *
   * @return A new instance of fragment CpuCoolFinishFragment.
   */
  public static Fragment newInstance(CoolerStatus coolerStatus,
                                            int cx, int cy) {
    // cx and cy are the reveal centre. onCreateView hands both to the adapter, and onBackPressed
    // reuses cy as the centre of the closing animation.
    Bundle args = new Bundle();
    args.putParcelable("coolerStatus", coolerStatus);
    args.putInt("cx", cx);
    args.putInt("cy", cy);
    CpuCoolFinishFragment fragment = new CpuCoolFinishFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getArguments() is null unless the fragment was built through newInstance, so this line
    // depends on that factory.
    coolerStatus = (CoolerStatus) getArguments().get("coolerStatus");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // Replays a pop that popFragment deferred while the fragment was not running, before any new
    // view is built.
    popPendingFragment();
    View view = inflater.inflate(R.layout.cpu_cool_finish_layout, container, false);
    registerAnimation(view);

    adContainer = (ViewGroup) view.findViewById(R.id.ad_view_container);
    // The ad view starts hidden. Loaded native ads are placed into adContainer through attachAd.
    adContainer.findViewById(R.id.ad_view).setVisibility(View.GONE);

    getApp().getAdStore().showAd(fragmentTag);
    // root_layout falls through to the default branch of onClick. The listener makes it clickable,
    // so touches are taken here and do not pass to views below it.
    view.findViewById(R.id.root_layout).setOnClickListener(this);
    view.findViewById(R.id.btn_finish).setOnClickListener(this);

    tipsRecycler = (RecyclerView) view.findViewById(R.id.rv_help_tips);
    tipsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

    tipsAdapter = new HelpTipsAdapter(getActivity(), coolerStatus);
    // These values must be set before setAdapter, because view holders copy revealX and revealY
    // when they are created.
    tipsAdapter.revealX = getArguments().getInt("cx");
    tipsAdapter.revealY = getArguments().getInt("cy");
    tipsRecycler.setAdapter(tipsAdapter);

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    getApp().trackScreen(fragmentTag);
    // Runs again on resume, because a pop can be deferred after the view already exists, for
    // example while the fragment is paused.
    popPendingFragment();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_finish:
        // The activity can be null if the fragment is detached by the time the click arrives.
        if (getActivity() != null) {
          getActivity().finish();
        }
        break;
      default:
        break;
    }
  }

  private void popPendingFragment() {
    // Both keys are required. They are removed after the pop, so a stored request is replayed only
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
   * Pops fragment from backstack
   */
  private void popFragment(String tag) {
    Log.d(TAG, "popFragment: tag: " + tag + ", flag: 1");
    // The pop is done at once only while isFragmentRunning() is true. Otherwise the saved request
    // waits for popPendingFragment.
    if (isFragmentRunning()) {
      getFragmentManager().popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    } else {
      // fragment is not in the foreground, so remember the pop for later
      getCurrentStateBundle().putString("tag", tag);
      getCurrentStateBundle().putInt("flag", FragmentManager.POP_BACK_STACK_INCLUSIVE);
      saveCurrentStateBundle();
    }
  }

  @Override
  public void attachAd(View view) {
    // adContainer is assigned in onCreateView, so this call requires the view to have been created
    // first.
    adContainer.addView(view);
  }

  @Override
  public void onBackPressed() {
    // The ApplicationListFragment and CoolingFragment checks below run even after the activity's
    // IPopBackStack pop. They look the tags up in this fragment's own FragmentManager.
    if (getActivity() instanceof IPopBackStack) {
      ((IPopBackStack) getActivity()).popBackStack(ApplicationListFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
    // ApplicationListFragment takes priority over CoolingFragment. When neither is
    // present, the default back handling runs.
    if (getFragmentManager().findFragmentByTag(ApplicationListFragment.TAG) != null) {
      // result fragment is present
      Log.d(TAG, "onBackPressed: ALF");
      // ApplicationListFragment is present in backstack
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isAnimationEnabled()
          && getView() != null) {
        // get upper application list fragment (result fragment)
        int cy = getArguments().getInt("cy");
        // The start radius is the diagonal of the animation area, so the circle covers everything
        // from the left edge. Example: for 1080×1920 the radius is (int) hypot = 2202.
        int radius = (int) Math.hypot(getAnimationWidth(), getAnimationHeight());
        // hides previous fragment
        View view = getFragmentManager().findFragmentByTag(ApplicationListFragment.TAG).getView();
        if (view != null) {
          // Hiding the fragment underneath keeps it from showing through while the circle shrinks.
          view.setVisibility(View.INVISIBLE);
        }

        // The circle is centred at x 0 and y cy and shrinks from the full radius to 0, which
        // closes this view.
        Animator a = ViewAnimationUtils.createCircularReveal(getView(), 0, cy, radius, 0);
        a.setInterpolator(new DecelerateInterpolator(2f));
        a.setDuration(600);
        a.addListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            // The view can be destroyed during the 600 ms animation, so the pop runs only while it
            // still exists.
            if (getView() != null) {
              // hide current fragment view
              getView().setVisibility(View.INVISIBLE);
              // An inclusive pop removes the named entry and every back-stack entry above it.
              popFragment(ApplicationListFragment.TAG);
            }
          }
        });

        a.start();
      } else {
        if (getActivity() != null) {
          // Without animation, or below Lollipop, the pop happens at once.
          popFragment(ApplicationListFragment.TAG);
        }
      }
    } else if (getFragmentManager().findFragmentByTag(CoolingFragment.TAG) != null) {
      // Reached only when no ApplicationListFragment is found by tag.
      Log.d(TAG, "onBackPressed: CF");
      // This branch mirrors the ApplicationListFragment branch, using the CoolingFragment tag
      // instead.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isAnimationEnabled()
          && getView() != null) {
        int cy = getArguments().getInt("cy");
        int radius = (int) Math.hypot(getAnimationWidth(), getAnimationHeight());
        // hides previous fragment
        View view = getFragmentManager().findFragmentByTag(CoolingFragment.TAG).getView();
        if (view != null) {
          view.setVisibility(View.INVISIBLE);
        }

        Animator a = ViewAnimationUtils.createCircularReveal(getView(), 0, cy, radius, 0);
        a.setInterpolator(new DecelerateInterpolator(2f));
        a.setDuration(600);
        a.addListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            if (getView() != null) {
              // hide current fragment view
              getView().setVisibility(View.INVISIBLE);
              popFragment(CoolingFragment.TAG);
            }
          }
        });

        a.start();
      } else {
        if (getActivity() != null) {
          popFragment(CoolingFragment.TAG);
        }
      }
    } else {
      Log.w(TAG, "onBackPressed: Simple");
      // Neither tagged fragment is present, so the base class handles back.
      super.onBackPressed();
    }
  }
}
