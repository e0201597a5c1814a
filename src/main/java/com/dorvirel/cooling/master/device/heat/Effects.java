/*
 * Keeps one lazily built SoundPool with the cooler and done samples and plays them at the system
 * stream's volume ratio, unless the isSoundEnable preference is false. getInstance is the only way
 * in; init starts loading both samples, and playSound returns SOUND_PLAYER_NOT_PREPARED until the
 * first load callback, 0 when sound is off, or else the SoundPool stream id.
 */
package com.dorvirel.cooling.master.device.heat;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;

import java.util.HashMap;

public class Effects {

    private static final String TAG = Effects.class.toString();

    /**
     * Created on the first getInstance call with that caller's context; later calls reuse it
     * whatever context they pass.
     */
    private static Effects INSTANCE = null;

    private SoundPool soundPool;

    private HashMap<Integer, Integer> soundPoolMap;

    private Context context;

    /**
     * Computed once in init, so later changes to the system volume are not picked up.
     */
    private float volume;

    int priority = 1;
    int no_loop = 0;
    float normal_playback_rate = 1f;

    /**
     * Set by the first load callback for either sample.
     */
    private boolean isPlayerLoadingComplete;

    private static SharedPreferences preferences;

    public static final int SOUND_COOLER = 1;
    public static final int SOUND_DONE = 2;
    public static final int SOUND_PLAYER_NOT_PREPARED = -1;

    private Effects() {

    }

    public static Effects getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new Effects();
            INSTANCE.init(context);
            // Built from the application context returned by Utils.getAppCxt rather than from the
            // context passed in.
            preferences = PreferenceManager.getDefaultSharedPreferences(Utils.getAppCxt(context));
        }
        return INSTANCE;
    }

    private void init(Context context) {
        this.context = context;
        // At most two streams play at once, which covers the cooler loop and the done sound
        // together.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 100);
        soundPoolMap = new HashMap<>();
        soundPoolMap.put(SOUND_COOLER, soundPool.load(context, R.raw.sound_cooler, 1));
        soundPoolMap.put(SOUND_DONE, soundPool.load(context, R.raw.sound_done, 2));

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // SoundPool takes a 0..1 gain, so the stream's step is scaled by its maximum: 4 of 7 gives
        // 0.57.
        volume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM)
                / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                isPlayerLoadingComplete = true;
            }
        });
    }

    public SoundPool getSoundPool() {
        return soundPool;
    }

    public int playSound(int soundId) {
        // A missing isSoundEnable key counts as enabled.
        if (preferences.getBoolean("isSoundEnable", true)) {
            if (isPlayerLoadingComplete) {
                // The cooler sound loops until stopSound stops its stream.
                return soundPool.play(soundId, volume, volume, priority,
                        soundId == SOUND_COOLER ? -1 : no_loop, normal_playback_rate);
            } else {
                return SOUND_PLAYER_NOT_PREPARED;
            }
        } else return 0;
    }

    public void stopSound(int streamId) {
        if (preferences.getBoolean("isSoundEnable", true))
            soundPool.stop(streamId);
    }
}
