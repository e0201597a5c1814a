package com.dorvirel.cooling.master.device.heat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Shared steps of the tests: a fresh process (the app's singletons are dropped, since Robolectric
 * keeps statics between tests), no active network, and launches from the launcher intent.
 */
final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Clears the singletons an earlier test filled and takes the network away. */
    static Context freshProcess() {
        Context context = RuntimeEnvironment.getApplication();
        setStatic(AppPreferences.class, "instance", null);
        setStatic(AppPreference.class, "instance", null);
        setStatic(Effects.class, "INSTANCE", null);
        setStatic(FirebaseRemoteConfig.class, "instance", null);
        // CM took the previous test's remote config at its creation; it takes a new one on its next use.
        ((CM) context).remoteConfig = null;
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        return context;
    }

    /** Marks the tutorial, usage-access and notice prompts as seen, so the power plan shows alone. */
    static void pastStartupPrompts(Context context) {
        AppPreferences.getInstance(context).setTutorialViewed();
        AppPreferences.getInstance(context).prefs.edit().putBoolean("isHighTemperatureNotificationEnableViewed", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.PACKAGE_USAGE_STATS");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isNotificationEnable", false).commit();
    }

    static Intent launcherIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's clock on, so reveal animations and layout passes finish. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** A finger down and up on the row, as the lists' item touch listeners expect. */
    static void tapRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        settle();
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static Fragment top(MainActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        return fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
