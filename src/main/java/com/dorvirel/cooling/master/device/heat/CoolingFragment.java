/*
 * Runs one cooling pass over a list of app names. The list is read as JSON from the fragment
 * arguments and handed to CoolingNewTask, which calls back through onPreExecute, onCanceled and
 * onPostExecute. While the task runs, the fan and water animations play with a looping cooler
 * sound from Effects. When it ends, a CoolerStatus built from the list size and temperature goes
 * to CpuCoolerFinishFragment. isCleaningTaskStarted, isCleaningTaskComplete and
 * strJsonCoolerStatus must all be set before executePendingActions adds that fragment, and
 * resetPendingActions clears all three together.
 */
package com.dorvirel.cooling.master.device.heat;

import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorvirel.cooling.master.device.heat.tasks.CoolingNewTask;
import com.dorvirel.cooling.master.device.heat.tasks.ICoolingTaskDelegate;
import com.dorvirel.cooling.master.device.heat.ui.fragments.CpuCoolerFinishFragment;
import com.dorvirel.cooling.master.device.heat.util.AdsUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

/**
 * Shows the cooling animation while a CoolingNewTask runs, then opens CpuCoolerFinishFragment. If
 * the result arrives when the fragment can't add it, the status is parked in default preferences,
 * and restoreViewState picks it up on the next creation; onResume shows it when the same screen
 * comes back.
 */
public class CoolingFragment extends CircleFragment implements View.OnClickListener, IOnForeground, ICoolingTaskDelegate {
    public static final String TAG = "CoolingFragment";
    /**
     * Default shared preferences, which hold the parked coolerStatus JSON, its
     * isCleaningTaskComplete flag and lastCoolDownTime.
     */
    SharedPreferences preferences;
    /**
     * App names decoded from the "runningApps" argument; its size becomes both the killed and the
     * running count in the CoolerStatus.
     */
    private ArrayList<String> apps;
    /**
     * Read from the "temperature" argument, 0 when absent, and copied unchanged into the
     * CoolerStatus.
     */
    private float temperature;
    private ViewGroup mAdViewContainer;
    private ImageView imgFan;
    private ImageView imgWater;
    private Animation rotationAnimation, fadeInAnimation;
    private Handler handler = new Handler();
    /**
     * Whatever Effects.playSound last returned: 0 when sound is off, SOUND_PLAYER_NOT_PREPARED
     * (-1) before loading ends, otherwise a stream id; only a positive value stops a repeat cooler
     * request.
     */
    private int streamIdCooler;
    private String mScreenName = "CoolingFragment";
    /**
     * Together with isCleaningTaskComplete and strJsonCoolerStatus, this gates
     * executePendingActions, which shows the result only when all three are set.
     */
    private boolean isCleaningTaskStarted;
    private boolean isCleaningTaskComplete;
    private String strJsonCoolerStatus;
    private CoolingNewTask coolingNewTask;
    private ViewGroup vgParent;
    /**
     * Origin handed to the next fragment; it starts from the arguments and is replaced by onClick
     * or calculateAnimationStartPoint with the root view's right edge and vertical middle.
     */
    int cx;
    int cy;

    /**
     * Only cx and cy go into the bundle here, while onCreateView also reads runningApps and
     * temperature from the same arguments.
     */
    public static Fragment getInstance(int cx, int cy) {
        Fragment fragment = new CoolingFragment();
        Bundle args = new Bundle();
        args.putInt("cx", cx);
        args.putInt("cy", cy);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Set before restoreViewState because that method reads and edits these preferences at
        // once.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A parked result can add the finish fragment here, before the view is inflated, so its
        // origin falls back to 0,0.
        restoreViewState(savedInstanceState);
        cx = getArguments().getInt("cx");
        cy = getArguments().getInt("cy");

        Log.d(TAG, "onCreateView: cx " + cx + ", cy " + cy);

        View view = inflater.inflate(R.layout.cooling_fragment_layout, container, false);
        vgParent = (ViewGroup) view;
        configToolBar();

        adSettings(view);
        getApp().getAdStore().showAd(mScreenName);
        apps = null;
        if (getArguments() != null) {
            String str = getArguments().getString("runningApps");
            temperature = getArguments().getFloat("temperature", 0);
            Gson gson = new Gson();
            // Parsed as a raw ArrayList, and the result becomes the list the task cools down.
            apps = gson.fromJson(str, ArrayList.class);
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        imgFan = (ImageView) view.findViewById(R.id.img_fan);
        imgWater = (ImageView) view.findViewById(R.id.img_water);
        view.findViewById(R.id.img_option).setOnClickListener(this);
        rotationAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.water_fade_in);

        // Posted rather than called, so the sound starts on a later pass of the main thread's
        // queue, after the view is returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                playSound(Effects.SOUND_COOLER);
            }
        });

        Log.w(TAG, "onCreateView: available apps " + apps.size());

        coolingNewTask = new CoolingNewTask(getActivity());
        // The delegate is set before execution so every callback reaches this fragment;
        // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of waiting in
        // the serial queue.
        coolingNewTask.setDelegate(this);
        coolingNewTask.setCoolDownApps(apps);
        coolingNewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // A new task runs from here, so an older result read above is dropped. The flag is saved
        // with the state, so a result parked while the screen is away is shown on its return or
        // after a recreation.
        resetPendingActions();
        isCleaningTaskStarted = true;
        getCurrentStateBundle().putBoolean("isCleaningTaskStarted", true);
        return view;
    }

    private void playSound(final int soundId) {
        // onCreateView and onPreExecute both ask for the cooler sound; it is started once, so the
        // one stream id kept here is the one stopped at the end.
        if (soundId == Effects.SOUND_COOLER && streamIdCooler > 0) {
            return;
        }
        // Also used for SOUND_DONE, so after the done sound this field holds the done stream's id.
        streamIdCooler = Effects.getInstance(getActivity()).playSound(soundId);

        // sounds not loaded yet: play once loading finishes
        if (streamIdCooler == Effects.SOUND_PLAYER_NOT_PREPARED) {
            SoundPool soundPool = Effects.getInstance(getActivity()).getSoundPool();
            if (soundPool != null) {
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        streamIdCooler = Effects.getInstance(getActivity()).playSound(soundId);
                    }
                });
            }
        }
    }

    private void configToolBar() {
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().trackScreen(mScreenName);
        // A result parked while the screen was away is shown on return.
        executePendingActions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cooler sound loops, so a stream still playing stops with the fragment.
        Effects.getInstance(getActivity()).stopSound(streamIdCooler);
    }

    /**
     * The ad view is only ever switched to VISIBLE, once a load succeeds; nothing here hides it
     * again.
     */
    private void adSettings(final View view) {

        final AdView mAdView = (AdView) view.findViewById(R.id.ad_view);

        AdRequest adRequest = AdsUtil.addTestDev(new AdRequest.Builder()).build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onForeground() {

    }

    @Override
    public void onBackPressed() {
        // The back press only shows a toast asking the user to wait for cooling to finish.
        Toast.makeText(getActivity(), getString(R.string.msg_wait_cooling_down), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View view) {
        // Example: a 1080x1920 root gives cx 1080 and cy 960, so the next fragment's origin is the
        // right edge at mid-height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && vgParent != null) {
            cx = vgParent.getWidth();
            cy = vgParent.getHeight() / 2;
        } else {
            cx = 0;
            cy = 0;
        }

        switch (view.getId()) {
            case R.id.img_option:
                Utils.fragmentAdd((BaseActivity) getActivity(), R.id.container, MoreFragment.getInstance(cx, cy), MoreFragment.class.getName());
                break;
            case R.id.btn_next:
                Utils.fragmentAdd((BaseActivity) getActivity(), R.id.container, BatteryFragment.newInstance(cx, cy), BatteryFragment.class.getName());
                break;
        }
    }

    /**
     * Reads the started flag from the saved bundle and removes it there. It then reads the parked
     * result from preferences and tries to show it, and only then commits removal of the parked
     * keys.
     */
    private void restoreViewState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("isCleaningTaskStarted")) {
                isCleaningTaskStarted = savedInstanceState.getBoolean("isCleaningTaskStarted");
                savedInstanceState.remove("isCleaningTaskStarted");
            } else {
                isCleaningTaskStarted = false;
            }

        } else {
            isCleaningTaskStarted = false;
        }
        // Removals are queued on the editor and applied by the commit at the end, so parked values
        // are consumed once whether or not executePendingActions shows them.
        SharedPreferences.Editor editor = preferences.edit();
        // read preferences
        if (preferences.contains("isCleaningTaskComplete")) {
            isCleaningTaskComplete = preferences.getBoolean("isCleaningTaskComplete", false);
            editor.remove("isCleaningTaskComplete");
        } else {
            isCleaningTaskComplete = false;
        }

        if (preferences.contains("coolerStatus")) {
            strJsonCoolerStatus = preferences.getString("coolerStatus", null);
            editor.remove("coolerStatus");
        } else {
            strJsonCoolerStatus = null;
        }

        executePendingActions();
        editor.commit();
    }

    private void executePendingActions() {
        // If a finish fragment is already registered under its TAG, nothing is added, so a second
        // copy never appears.
        Fragment frag = getFragmentManager().findFragmentByTag(CpuCoolerFinishFragment.TAG);

        if (frag == null) {
            if (isCleaningTaskStarted && isCleaningTaskComplete && strJsonCoolerStatus != null) {
                calculateAnimationStartPoint();

                Gson gson = new GsonBuilder().create();
                // Rebuilds the CoolerStatus that onPostExecute serialised when it could not add
                // the fragment.
                CoolerStatus cleanerStatus = gson.fromJson(strJsonCoolerStatus, CoolerStatus.class);
                Utils.fragmentAdd((BaseActivity) getActivity(), R.id.container, CpuCoolerFinishFragment.getInstance(cleanerStatus, cx, cy), CpuCoolerFinishFragment.TAG);

                // Cleared after adding so a later onResume does not add the same result again.
                resetPendingActions();
            } else {
                Log.d(TAG, String.format("executePendingActions: isCleaningTaskStarted(%s) isCleaningTaskComplete(%s) strJsonCoolerStatus(%s)",
                        isCleaningTaskStarted, isCleaningTaskComplete, strJsonCoolerStatus));
            }
        }
    }

    /**
     * Same origin rule as onClick; restoreViewState runs before vgParent exists, which gives 0,0.
     * A view not yet laid out reports 0 width and height.
     */
    private void calculateAnimationStartPoint() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && vgParent != null) {
            cx = vgParent.getWidth();
            cy = vgParent.getHeight() / 2;
        } else {
            cx = 0;
            cy = 0;
        }
    }

    /**
     * Clears only the in-memory state; parked preference keys are removed by restoreViewState.
     */
    private void resetPendingActions() {
        isCleaningTaskComplete = false;
        isCleaningTaskStarted = false;
        strJsonCoolerStatus = null;
    }

    @Override
    public void onPreExecute() {
        // The second request for the cooler sound; playSound skips it when onCreateView's request
        // has already produced a stream.
        handler.post(new Runnable() {
            @Override
            public void run() {
                playSound(Effects.SOUND_COOLER);
            }
        });
        imgFan.startAnimation(rotationAnimation);
        imgWater.startAnimation(fadeInAnimation);
    }

    @Override
    public void onCanceled() {
        // The activity's back handling runs before the animations are cancelled; the null checks
        // cover views that were never created.
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
        if (imgFan != null && imgFan.getAnimation() != null) {
            imgFan.getAnimation().cancel();
        }

        if (imgWater != null && imgWater.getAnimation() != null) {
            imgWater.getAnimation().cancel();
        }

    }

    @Override
    public void onPostExecute(boolean isCanceled) {
        // Unless the task was cancelled, the animations and cooler sound stop here, and the done sound starts
        // 150 ms later.
        if (!isCanceled) {
            if (imgFan != null && imgFan.getAnimation() != null) {
                imgFan.getAnimation().cancel();
            }

            if (imgWater != null && imgWater.getAnimation() != null) {
                imgWater.getAnimation().cancel();
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (streamIdCooler != 0) {
                        Effects.getInstance(getApp()).stopSound(streamIdCooler);
                    }
                }
            });

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playSound(Effects.SOUND_DONE);
                }
            }, 150);
        }

        // Runs whether or not the task was cancelled, 200 ms after the callback and so after the
        // 150 ms done sound. Example: 5 apps give 5 killed, 5 running, 0 ignored.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CoolerStatus status = new CoolerStatus();
                status.setKilledApps(apps.size());
                status.setRunningApplicationList(apps.size());
                status.setRunningApplicationIgnoredList(0);
                status.setTemperature(temperature);

                // If the fragment can add the result now, it does; otherwise the status is kept in
                // the fields and preferences for executePendingActions, through onResume or
                // restoreViewState.
                if (isFragmentRunning()) {
                    Log.i(TAG, "Cooling task: onPostExecute: run: Activity not finishing. fragment added");
                    Utils.fragmentAdd((BaseActivity) getActivity(), R.id.container, CpuCoolerFinishFragment.getInstance(status, cx, cy),
                            CpuCoolerFinishFragment.TAG);
                } else {
                    Log.i(TAG, "Cooling task: onPostExecute: run: Activity finshing cooler status saved");
                    isCleaningTaskComplete = true;
                    Gson gson = new GsonBuilder().create();
                    strJsonCoolerStatus = gson.toJson(status);
                    preferences.edit()
                            .putString("coolerStatus", strJsonCoolerStatus)
                            .putBoolean("isCleaningTaskComplete", true)
                            .commit();
                }
                // lastCoolDownTime is written only when the list held at least one app.
                if (apps.size() > 0)
                    preferences.edit().putLong("lastCoolDownTime", System.currentTimeMillis()).commit();

            }
        }, 200);
    }

}
