/*
 * Base fragment that opens its view with a circular reveal animation, closes it with the reverse
 * animation on back press, and reports each step to a host activity that implements
 * IOnFragmentTransition. A subclass calls registerAnimation. The first layout of that view
 * measures it and starts the reveal, and those measurements also size the closing animation. If
 * registerAnimation has run before this class's onViewCreated, afterAddFragment waits for the
 * reveal to end. Back presses are ignored while either animation runs. A working state bundle
 * survives recreation through onSaveInstanceState and through AppPreference, stored under the
 * class name.
 */
package com.dorvirel.cooling.master.device.heat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.lang.ref.WeakReference;
import java.util.List;

public class CircleFragment extends Fragment {

    private static final String TAG = "MainActivity";
    /**
     * Set on the first layout of the reveal view: width is the view's right edge and height is
     * half its bottom, rounded up. Both stay 0 if no reveal ran.
     */
    private int width, height;
    /**
     * isAnimationRegistered decides whether back press plays the closing animation.
     * isAnimationRegisterByChild tells onViewCreated to leave afterAddFragment to the end of the
     * reveal.
     */
    private boolean isAnimationRegistered, isAnimationRegisterByChild;
    /**
     * Set on the first accepted back press so that later presses do nothing.
     */
    private boolean isOnBackPressCalled;
    private Fragment fragment;
    /**
     * False while an opening or closing animation runs.
     */
    private boolean isOnBackPressedEnable = true;
    private boolean isFragmentRunning;
    /**
     * Held weakly so the fragment does not keep the activity alive. Every check reads it again and
     * treats a cleared reference as animations turned off.
     */
    private WeakReference<IAnimationSettings> wRAnimationSettings;
    private String persistentBundleKey;

    public CircleFragment() {
        // Uses the runtime class, so each subclass gets its own stored bundle, and all instances
        // of one subclass share it.
        persistentBundleKey = getClass().getName();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the working state into the system bundle so that onCreate can rebuild it after
        // recreation.
        if (bdlCurrentState != null && outState != null)
            outState.putAll(bdlCurrentState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            bdlCurrentState = savedInstanceState;
            // On restore, the system bundle becomes the working state and the AppPreference copy
            // is merged over it, so the stored values win on matching keys.
            Bundle dataSav = AppPreference.getInstance(getActivity()).getBundle(getActivity(), persistentBundleKey);
            if (dataSav != null)
                bdlCurrentState.putAll(dataSav);
        } else {
            // A fresh start drops anything an earlier instance of this class persisted.
            AppPreference.getInstance(getActivity()).removeBundle(getActivity(), persistentBundleKey);
        }
    }

    private Bundle bdlCurrentState;

    protected CM getApp() {
        // Returns null once the fragment is detached.
        if (getActivity() == null)
            return null;
        return ((CM) getActivity().getApplication());
    }

    protected Bundle getCurrentStateBundle() {
        // Created lazily, so callers never get null. saveCurrentStateBundle persists this bundle.
        if (bdlCurrentState == null) {
            bdlCurrentState = new Bundle();
        }
        return bdlCurrentState;
    }

    protected void saveCurrentStateBundle() {
        // Nothing is written until getCurrentStateBundle or a restore has created the bundle.
        if (bdlCurrentState != null) {
            AppPreference.getInstance(getActivity()).saveBundle(getActivity(), persistentBundleKey, bdlCurrentState);
        }
    }

    public static void popBackStack(final FragmentActivity activity, final Fragment fragment) {
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // The pop happens only when the activity implements IOnFragmentTransition. Otherwise the
        // method does nothing.
        if (activity instanceof IOnFragmentTransition)
            {
                // Registered before popping because popBackStack runs asynchronously. The back
                // stack change event is what triggers afterRemoveFragment.
                fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

                    public boolean isCalled;

                    @Override
                    public void onBackStackChanged() {
                        // Guards against a second event arriving before the removal takes effect,
                        // so afterRemoveFragment runs once per pop.
                        if (isCalled)
                            return;
                        isCalled = true;
                        fragmentManager.removeOnBackStackChangedListener(this);

                        Log.i(CircleFragment.TAG, "baf addOnBackStackChangedListener");
                        ((IOnFragmentTransition) activity).afterRemoveFragment(fragment);
                    }
                });
                fragmentManager.popBackStack();
            }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returns no view. It only records the activity's animation settings and sends
        // beforeAddFragment.
        if (getActivity() instanceof IAnimationSettings)
            wRAnimationSettings = new WeakReference<>((IAnimationSettings) getActivity());
        if (getActivity() instanceof IOnFragmentTransition) {
            Log.i(TAG, "baf onCreateView");
            ((IOnFragmentTransition) getActivity()).beforeAddFragment(this);
        }
        return null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // afterAddFragment is sent now unless a registered reveal will run, which needs Lollipop
        // or later and animations on. In that case the reveal's end listener sends it instead.
        if ((!isAnimationRegisterByChild) ||
                ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) || !((wRAnimationSettings != null && wRAnimationSettings.get() != null && wRAnimationSettings.get().isAnimationEnable())))) {
            if (getActivity() instanceof IOnFragmentTransition) {
                Log.i(TAG, "aaf onCreateView");
                ((IOnFragmentTransition) getActivity()).afterAddFragment(this);
            }
        }
    }

    protected boolean isAnimationEnabled() {
        return wRAnimationSettings != null && wRAnimationSettings.get() != null && wRAnimationSettings.get().isAnimationEnable();
    }

    protected int getAnimationWidth() {
        return width;
    }

    protected int getAnimationHeight() {
        return height;
    }

    public void onBackPressed() {
        // Presses while back is disabled are dropped without setting the one-time flag.
        if (!isOnBackPressedEnable())
            return;
        if (isOnBackPressCalled)
            return;
        isOnBackPressCalled = true;
        if (getActivity() instanceof IOnFragmentTransition) {
            Log.i(TAG, "brf instanceof");
            ((IOnFragmentTransition) getActivity()).beforeRemoveFragment(this);

        }
        // With no registered reveal there is nothing to reverse, so the fragment is popped at
        // once.
        if (!isAnimationRegistered) {
            popBackStack(getActivity(), this);
            return;
        }
        // Cleared so the closing animation can start only once.
        isAnimationRegistered = false;
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (wRAnimationSettings != null && wRAnimationSettings.get() != null && wRAnimationSettings.get().isAnimationEnable())) {
            int cy = getArguments().getInt("cy");

            // The circle shrinks from radius hypot(width, height) to 0 around (0, cy). For
            // example, width 1080 and height 960 give about 1444.99, which truncates to 1444.
            int finalRadius = (int) Math.hypot(width, height);
            final View view = getView();
            Animator anim =
                    android.view.ViewAnimationUtils.createCircularReveal(view, 0, cy, finalRadius, 0);
            final BaseActivity activity = ((BaseActivity) getActivity());
            // Blocks the screen during the 600 ms run. The end listener unblocks it.
            activity.setScreenBlockViewEnable(true);
            // Finds the fragment underneath by using the name of the second-from-top back stack
            // entry as a tag. With 3 entries, that is index 1.
            if (getFragmentManager().getBackStackEntryCount() > 1) {
                fragment = getFm().findFragmentByTag(getFm().getBackStackEntryAt(getFm().getBackStackEntryCount() - 2).getName());
                Log.i(TAG, "CircleFragment > onBackPressed: " + fragment);
            } else fragment = null;
            AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The activity captured above, since getActivity() is null once detached.
                    activity.setScreenBlockViewEnable(false);
                    // Hides the collapsed view. The pop itself takes effect later, asynchronously.
                    if (getView() != null) {
                        getView().setVisibility(View.INVISIBLE);
                    }
                    // Skips the pop if the fragment was detached or the activity began finishing
                    // during the animation.
                    if (getActivity() == null || getActivity().isFinishing())
                        return;
                    popBackStack(getActivity(), getFrg());

                }
            };
            ObjectAnimator animator =
                    ObjectAnimator.ofFloat(view, "alpha", 1f, 0.5f);
            // Left disabled, since the fragment is being removed.
            setOnBackPressedEnable(false);
            AnimatorSet set = new AnimatorSet();
            set.play(anim).with(animator);

            set.addListener(listener);
            set.setInterpolator(new DecelerateInterpolator(2f));
            set.setDuration(600);
            set.start();

        } else {
            popBackStack(getActivity(), this);

        }
    }

    private FragmentManager getFm() {
        return getFragmentManager();
    }

    protected void registerAnimation(View revealView) {
        // cx and cy come from the fragment arguments, and Bundle.getInt yields 0 for a missing
        // key.
        registerAnimation(revealView, getArguments().getInt("cx"), getArguments().getInt("cy"), null, null);
    }

    protected void registerAnimation(View revealView, List<View> revealHideViews) {
        registerAnimation(revealView, getArguments().getInt("cx"), getArguments().getInt("cy"), null, revealHideViews);
    }

    protected void registerAnimation(final View revealView, final int cx, final int cy, AnimatorListenerAdapter listenerAdapter, List<View> revealHideViews) {
        // Treated as the main animation, so its end sends afterAddFragment.
        registerAnimation(true, revealView, cx, cy, listenerAdapter, revealHideViews);
    }

    @Override
    public void onResume() {
        super.onResume();
        // True only between onResume and onPause.
        isFragmentRunning = true;
    }

    @Override
    public void onPause() {
        isFragmentRunning = false;
        super.onPause();
    }

    protected void registerAnimation(final boolean isMainAnimation, final View revealView, final int cx, final int cy, final AnimatorListenerAdapter listenerAdapter, List<View> revealHideViews) {
        // Set even below Lollipop. onViewCreated also checks the version, so afterAddFragment is
        // not withheld there.
        isAnimationRegisterByChild = true;
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
            // Returning here leaves isAnimationRegistered false, so back press pops without
            // animation.
            return;
        }
        revealView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removed right away so only the first layout measures the view and starts the
                // reveal.
                revealView.removeOnLayoutChangeListener(this);

                width = right;
                // Only half the height feeds the radius. For example, bottom 1921 gives 961.
                height = (int) Math.ceil(bottom / 2.0f);
                if ((wRAnimationSettings != null && wRAnimationSettings.get() != null && wRAnimationSettings.get().isAnimationEnable())) {

                    int finalRadius = (int) Math.hypot(width, height);
                    final BaseActivity activity = ((BaseActivity) getActivity());
                    activity.setScreenBlockViewEnable(true);
                    Animator anim =
                            android.view.ViewAnimationUtils.createCircularReveal(revealView, cx, cy, 0, finalRadius);

                    AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
                        public BaseActivity activity;

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            super.onAnimationCancel(animation);
                            if (listenerAdapter != null) listenerAdapter.onAnimationCancel(animation);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // The caller's listener is told first, even if the fragment has since
                            // been detached.
                            if (listenerAdapter != null) listenerAdapter.onAnimationEnd(animation);

                            activity = ((BaseActivity) getActivity());
                            // If the fragment is detached, the screen block and the back press
                            // lock are left as they are.
                            if (activity == null)
                                return;
                            activity.setScreenBlockViewEnable(false);
                            setOnBackPressedEnable(true);
                            // Only the main animation reports the add, so extra reveals do not
                            // send it again.
                            if (isMainAnimation && activity instanceof IOnFragmentTransition) {
                                Log.i(TAG, "aaf onAnimationEnd");
                                ((IOnFragmentTransition) activity).afterAddFragment(CircleFragment.this);
                            }
                        }

                        @Override
                        public void onAnimationPause(Animator animation) {
                            super.onAnimationPause(animation);
                            if (listenerAdapter != null)
                                listenerAdapter.onAnimationPause(animation);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                            super.onAnimationRepeat(animation);
                            if (listenerAdapter != null)
                                listenerAdapter.onAnimationRepeat(animation);
                        }

                        @Override
                        public void onAnimationResume(Animator animation) {
                            super.onAnimationResume(animation);
                            if (listenerAdapter != null)
                                listenerAdapter.onAnimationResume(animation);
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            if (listenerAdapter != null)
                                listenerAdapter.onAnimationStart(animation);
                        }
                    };
                    ObjectAnimator animator =
                            ObjectAnimator.ofFloat(revealView, "alpha", 0.5f, 1f);
                    setOnBackPressedEnable(false);
                    AnimatorSet set = new AnimatorSet();
                    set.play(anim).with(animator);

                    set.addListener(listener);
                    set.setInterpolator(new DecelerateInterpolator(2f));
                    set.setDuration(600);
                    set.start();
                } else {
                    // With animations off, the caller still gets an end call, with a null
                    // animator.
                    if (listenerAdapter != null) listenerAdapter.onAnimationEnd(null);
                }
            }
        });
        // Marks that back press should play the closing animation.
        isAnimationRegistered = true;
    }

    public boolean isOnBackPressedEnable() {
        return isOnBackPressedEnable;
    }

    /**
     * Package-private, so only code in this package can lock or unlock back press.
     */
    void setOnBackPressedEnable(boolean onBackPressedEnable) {
        isOnBackPressedEnable = onBackPressedEnable;
    }

    public boolean isFragmentRunning() {
        return isFragmentRunning;
    }

    protected CircleFragment getFrg() {
        // Returns this, letting anonymous listeners pass the fragment itself.
        return this;
    }
}
