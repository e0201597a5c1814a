/*
 * Drives the app from the launcher through the power plan and battery screens to the running-apps
 * list, cool-down and finish screen, and checks what each screen shows and stores. setUp gives
 * every test the same world: usage access allowed, a quarter of memory free, a battery at 45% and
 * 35.2 °C, and five installed packages, three of them used a minute ago. The step helpers
 * (openBattery, openList, clean, back) run the main looper on, so the screen they lead to is on
 * top when they return. waitFor polls for work the app does off the main thread, and the tests
 * read the closed packages from KillRecorder.killed.
 */
package com.dorvirel.cooling.master.device.heat;

import static com.dorvirel.cooling.master.device.heat.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.dorvirel.cooling.master.device.heat.fragments.finish.CpuCoolFinishFragment;
import com.dorvirel.cooling.master.device.heat.memory.MemoryInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The battery screen, running-apps list, cool-down and its finish screen, reached from
 * the launcher through the power plan screen, with battery, package, usage and memory input made
 * through Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KillRecorder.class)
public class CoolDownTest {

    /**
     * They are installed in the order Bravo, Alpha, Charlie, yet the list shows Alpha, Bravo,
     * Charlie, so the list's alphabetical order is tested against the install order.
     */
    private static final String ALPHA = "com.example.alpha", BRAVO = "com.example.bravo", CHARLIE = "com.example.charlie";

    private Context context;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // freshProcess runs first so singletons and remote config from an earlier test do not leak
        // in. pastStartupPrompts then makes the power plan the first screen.
        context = AppTestSupport.freshProcess();
        AppTestSupport.pastStartupPrompts(context);
        // killed is a static list, and Robolectric keeps statics between tests.
        KillRecorder.killed.clear();
        // Sets the usage-stats app-op to allowed, on top of the permission pastStartupPrompts
        // grants.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // With a quarter of memory free, 75% is used; the list shows this as "75".
        memory.availMem = MemoryInfo.getTotalMemory() / 4;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // 352 tenths of a degree is 35.2 °C, the reading most tests expect.
        battery(45, BatteryManager.BATTERY_STATUS_DISCHARGING, 352);
        install(BRAVO, "Bravo", true, false);
        install(ALPHA, "Alpha", true, false);
        install(CHARLIE, "Charlie", true, false);
        // "Unused" was last used three hours ago and "System" carries FLAG_SYSTEM. Neither shows
        // up in the rows the tests assert.
        install("com.example.unused", "Unused", false, false);
        install("com.example.system", "System", true, true);
    }

    // ---- battery screen ----

    @Test
    public void batteryScreenShowsBatteryAndOpensListAndSettings() {
        BatteryFragment battery = openBattery();
        View view = battery.getView();
        // Level 45 gets the battery_level_50 icon, and a discharging status shows only
        // img_not_charging.
        assertEquals(R.drawable.battery_level_50, icon(view, R.id.img_battery_level));
        assertEquals(View.VISIBLE, view.findViewById(R.id.img_not_charging).getVisibility());
        // The reading and the unit are separate views, joined here for one assertion.
        assertEquals("35.2 °C", text(view, R.id.tv_cpu_reading) + " " + text(view, R.id.tv_cpu_unit));

        view.findViewById(R.id.img_option).performClick();
        AppTestSupport.idle();
        assertTrue(AppTestSupport.top(activity) instanceof SettingsFragment);
        back();
        view.findViewById(R.id.btn_next).performClick();
        AppTestSupport.idle();
        assertTrue(AppTestSupport.top(activity) instanceof ApplicationListFragment);
    }

    @Test
    public void batteryIconsUnitAndModeFollowTheirRules() {
        View view = openBattery().getView();
        // Boundaries the table pins down. At 81 the icon is battery_level_100 but at 80 it is
        // battery_level_70. A full battery shows the charging icon. At 10 the icon is
        // battery_level_0 with the not-charging mark, and at 5 the empty mark replaces it.
        int[][] cases = { // level, status, expected level icon, expected state icon
                {81, BatteryManager.BATTERY_STATUS_DISCHARGING, R.drawable.battery_level_100, R.id.img_not_charging},
                {80, BatteryManager.BATTERY_STATUS_CHARGING, R.drawable.battery_level_70, R.id.img_charging},
                {100, BatteryManager.BATTERY_STATUS_FULL, R.drawable.battery_level_100, R.id.img_charging},
                {10, BatteryManager.BATTERY_STATUS_DISCHARGING, R.drawable.battery_level_0, R.id.img_not_charging},
                {5, BatteryManager.BATTERY_STATUS_DISCHARGING, R.drawable.battery_level_0, R.id.img_empty}};
        for (int[] c : cases) {
            battery(c[0], c[1], 352);
            assertEquals("level " + c[0], c[2], icon(view, R.id.img_battery_level));
            // Exactly one of the three state icons is visible for each case.
            for (int id : new int[] {R.id.img_charging, R.id.img_not_charging, R.id.img_empty}) {
                assertEquals("level " + c[0], id == c[3], view.findViewById(id).getVisibility() == View.VISIBLE);
            }
        }

        // Fahrenheit chosen in Settings shows on return, and a later broadcast keeps it.
        view.findViewById(R.id.img_option).performClick();
        AppTestSupport.idle();
        // The preference is written while Settings is on top. The battery screen must pick it up
        // when it comes back.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isTemperatureUnitCelsius", false).commit();
        back();
        // 35.2 × 9/5 + 32 = 95.36, shown rounded to one decimal as 95.4.
        assertEquals("95.4 °F", text(view, R.id.tv_cpu_reading) + " " + text(view, R.id.tv_cpu_unit));
        // The broadcast carries Celsius tenths again (352). The reading must still be converted,
        // not reset to 35.2.
        battery(45, BatteryManager.BATTERY_STATUS_DISCHARGING, 352);
        assertEquals("95.4", text(view, R.id.tv_cpu_reading));

        // Max-life / health marks are stored and shown again on the next launch.
        view.findViewById(R.id.ll_optimize_battery_health).performClick();
        // The health option stores BatteryMode 2 and the max-life option stores 1. Each click
        // marks its own row and unmarks the other.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(context).getInt("BatteryMode", 0));
        assertEquals(R.drawable.mark, icon(view, R.id.img_optimize_battery_health));
        assertEquals(R.drawable.unmark_red, icon(view, R.id.img_max_battery_life));
        // Destroying the activity must also unregister the screen's battery receiver, as the next
        // assertion checks.
        controller.pause().stop().destroy();
        // The battery receiver went with the screen's view.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
        // A new launch reads BatteryMode back from preferences and shows the health mark again.
        view = openBattery().getView();
        assertEquals(R.drawable.mark, icon(view, R.id.img_optimize_battery_health));
        view.findViewById(R.id.ll_max_battery_life).performClick();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("BatteryMode", 0));
        assertEquals(R.drawable.mark, icon(view, R.id.img_max_battery_life));
    }

    // ---- running-apps list, cool-down, finish screen ----

    @Test
    public void cleanClosesTheRecentAppsAndShowsTheFinishScreen() {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_SYSTEM, 4, 0);
        // The pool is told both sounds are loaded, so the app's play calls get recorded.
        soundLoaded();
        ApplicationListFragment list = openListPastHelp();
        View view = list.getView();
        // The overlay is null because openListPastHelp marked both help steps as viewed.
        assertNull(list.helpOverlay);
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), rows(list));
        // Apps used lately that are not on the ignore list start checked.
        assertEquals(Arrays.asList(true, true, true), checks(list));
        assertEquals("35.2", text(view, R.id.tv_cpu_reading));
        assertEquals("°C", text(view, R.id.tv_cpu_unit));
        assertEquals("75", text(view, R.id.tv_ram_reading));
        assertEquals("Clean", text(view, R.id.btn_next));

        clean(list);
        // Packages are closed in the list's order.
        assertEquals(Arrays.asList(ALPHA, BRAVO, CHARLIE), KillRecorder.killed);
        ShadowSoundPool sounds = shadowOf(Effects.getInstance(context).getSoundPool());
        // At the system stream's step 4 of 7; the cooler sound loops until it is stopped.
        ShadowSoundPool.Playback cooler = sounds.getResourcePlaybacks(R.raw.sound_cooler).get(0);
        assertEquals(4 / 7f, cooler.leftVolume, 0.001f);
        assertEquals(-1, cooler.loop);
        assertTrue(sounds.wasResourcePlayed(R.raw.sound_done));
        View header = finishHeader();
        assertEquals("3", text(header, R.id.tv_removed_apps_count));
        assertEquals(context.getString(R.string.apps_closed), text(header, R.id.tv_device_cool_done));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // lastCoolDownTime must be within 30 s of now.
        assertEquals(System.currentTimeMillis(), prefs.getLong("lastCoolDownTime", 0), 30000);
        // After a clean that closed apps, DELAY_TIME is stored as -1.
        assertEquals(-1, prefs.getInt("DELAY_TIME", 0));
        AppTestSupport.top(activity).getView().findViewById(R.id.btn_finish).performClick();
        // The finish button ends the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowsToggleAndLongPressMovesAnAppToTheIgnoreList() {
        // One ignored package is installed (CHARLIE) and one is not.
        CM.getDatabase(context).getIgnoreListTable().insertIgnoreApp(CHARLIE);
        CM.getDatabase(context).getIgnoreListTable().insertIgnoreApp("com.example.uninstalled");
        // CHARLIE was used before midnight too, so it comes in two daily buckets: one row, still ignored.
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(CHARLIE).setFirstTimeStamp(now - 28 * 3600000)
                        .setLastTimeStamp(now - 1800000).setLastTimeUsed(now - 1860000).build());
        ApplicationListFragment list = openListPastHelp();
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), rows(list));
        // The ignored app's row starts unchecked.
        assertEquals(Arrays.asList(true, true, false), checks(list));
        // By the time the list has loaded, the ignore entry for the uninstalled package is gone.
        assertEquals(Collections.singletonList(CHARLIE), CM.getDatabase(context).getIgnoreListTable().getIgnoredApps());
        RecyclerView rv = list.getView().findViewById(R.id.rv_application_list);
        // Rows of ignored apps have the grey background.
        assertEquals(Arrays.asList(false, false, true), greyed(list));

        // Tapping a row flips its check. Once Alpha and Bravo are off, with Charlie still
        // unchecked, the button reads "Next". Checking Charlie turns it back to "Clean", and the
        // last tap unchecks Charlie again.
        tap(rv, 0);
        tap(rv, 1);
        assertEquals(Arrays.asList(false, false, false), checks(list));
        assertEquals("Next", text(list.getView(), R.id.btn_next));
        tap(rv, 2);
        assertEquals("Clean", text(list.getView(), R.id.btn_next));
        tap(rv, 2);

        // A long press opens a confirm dialog. The negative button closes it and leaves the list
        // as it was.
        longPress(rv, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), rows(list));

        // Confirming puts Bravo on the ignore list. Its row stays, now greyed, because ignored
        // apps are still listed while the combined list is on.
        longPress(rv, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), rows(list));
        assertEquals(Arrays.asList(false, true, true), greyed(list));
        assertEquals(Arrays.asList(BRAVO, CHARLIE), sorted(CM.getDatabase(context).getIgnoreListTable().getIgnoredApps()));
        assertEquals(context.getString(R.string.moved, "Bravo"), ShadowToast.getTextOfLatestToast());

        // With the combined list off, ignored apps are left out.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isComboListEnable", false).commit();
        // With the combined list off and Bravo and Charlie ignored, only Alpha remains.
        controller.pause().stop().destroy();
        list = openListPastHelp();
        assertEquals(Collections.singletonList("Alpha"), rows(list));
    }

    @Test
    public void helpOverlayShowsItsTwoStepsOnceEach() {
        // The help prefs are left unset here, so the overlay shows.
        ApplicationListFragment list = openList();
        View overlay = list.helpOverlay.helpView;
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(context.getString(R.string.check_box_to_cool_phone), text(overlay, R.id.tvHelp));
        // Each click marks its step as viewed. Step two points at the first row, so its title is
        // Alpha.
        overlay.performClick();
        assertTrue(AppPreferences.getInstance(context).isCheckAppToCoolHelpViewed());
        assertEquals(context.getString(R.string.long_press_to_ignore_apps), text(overlay, R.id.tvHelp));
        assertEquals("Alpha", text(overlay, R.id.tv_title));
        overlay.performClick();
        assertTrue(AppPreferences.getInstance(context).isAddToIgnoreListHelpViewed());
        // After the second step the overlay is removed from its parent.
        assertNull(overlay.getParent());

        controller.pause().stop().destroy();
        // Resetting only the second flag makes the next open start at step two.
        AppPreferences.getInstance(context).prefs.edit().putBoolean("isAddToIgnoreListHelpViewed", false).commit();
        list = openList();
        assertEquals(context.getString(R.string.long_press_to_ignore_apps), text(list.helpOverlay.helpView, R.id.tvHelp));
    }

    @Test
    public void coolDownKillsOnlyCheckedRowsRefusesBackAndRescanFindsNothing() {
        // Sound is off while the pool still reports both sounds loaded. So an empty playback list
        // can only come from the preference.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isSoundEnable", false).commit();
        soundLoaded();
        CM.getDatabase(context).getIgnoreListTable().insertIgnoreApp(CHARLIE);
        ApplicationListFragment list = openListPastHelp();
        RecyclerView rv = list.getView().findViewById(R.id.rv_application_list);
        // Tapping all three rows unchecks Alpha and Bravo and checks Charlie, which started
        // unchecked as ignored.
        tap(rv, 0);
        tap(rv, 1);
        tap(rv, 2);
        list.getView().findViewById(R.id.btn_next).performClick();
        View fan = list.getView().findViewById(R.id.img_fan);
        // The fan's animation being set shows the cooler overlay has started.
        waitFor(() -> fan.getAnimation() != null);
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.fl_cpu_cooler).getVisibility());
        // Back is refused with a toast while the cool-down runs, and the list stays on top.
        activity.onBackPressed();
        assertEquals(context.getString(R.string.msg_wait_cooling_down), ShadowToast.getTextOfLatestToast());
        assertTrue(AppTestSupport.top(activity) instanceof ApplicationListFragment);
        waitFor(() -> AppTestSupport.top(activity) instanceof CpuCoolFinishFragment);
        // Only the checked row's package is closed, even though it is on the ignore list.
        assertEquals(Collections.singletonList(CHARLIE), KillRecorder.killed);
        idleFor(1000);
        assertEquals("1", text(finishHeader(), R.id.tv_removed_apps_count));
        // With one app closed, the header uses the singular app_closed text.
        assertEquals(context.getString(R.string.app_closed), text(finishHeader(), R.id.tv_device_cool_done));
        assertTrue(shadowOf(Effects.getInstance(context).getSoundPool()).getResourcePlaybacks(R.raw.sound_cooler).isEmpty());
        assertTrue(shadowOf(Effects.getInstance(context).getSoundPool()).getResourcePlaybacks(R.raw.sound_done).isEmpty());

        // Back from the finish screen lands on the battery screen, brought to the foreground (its
        // unit redrawn); a rescan within the delay lists nothing and the finish screen opens at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isTemperatureUnitCelsius", false).commit();
        back();
        assertTrue(AppTestSupport.top(activity) instanceof BatteryFragment);
        assertEquals("°F", text(AppTestSupport.top(activity).getView(), R.id.tv_cpu_unit));
        KillRecorder.killed.clear();
        // A rescan right after a clean finds no active apps, closes nothing and goes straight to
        // the finish screen.
        AppTestSupport.top(activity).getView().findViewById(R.id.btn_next).performClick();
        waitFor(() -> AppTestSupport.top(activity) instanceof CpuCoolFinishFragment);
        ApplicationListFragment rescanned = (ApplicationListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ApplicationListFragment.TAG);
        assertTrue(rescanned.activeApps.isEmpty());
        assertTrue(KillRecorder.killed.isEmpty());
        idleFor(1000);
        // With nothing closed, the header shows the fan and hides the text container.
        assertEquals(View.VISIBLE, finishHeader().findViewById(R.id.img_fan).getVisibility());
        assertEquals(View.GONE, finishHeader().findViewById(R.id.ll_cool_tv_container).getVisibility());
    }

    @Test
    public void finishScreenHeaderTipsAndPendingBack() {
        // 471 tenths is 47.1 °C. At that reading the header reports a high temperature.
        battery(45, BatteryManager.BATTERY_STATUS_DISCHARGING, 471);
        ApplicationListFragment list = openListPastHelp();
        RecyclerView rv = list.getView().findViewById(R.id.rv_application_list);
        tap(rv, 0);
        tap(rv, 1);
        tap(rv, 2);
        clean(list); // nothing checked: Next still cools down, and the header reports what runs
        View header = finishHeader();
        // With nothing closed, the removed-apps count is hidden.
        assertEquals(View.GONE, header.findViewById(R.id.tv_removed_apps_count).getVisibility());
        assertEquals(context.getString(R.string.device_temp_is_high), text(header, R.id.tv_device_cool_done));
        // The header fills the running_apps string with the arguments "3", "3" and "0".
        assertEquals(context.getString(R.string.running_apps, "3", "3", "0"), text(header, R.id.tv_effective_cool));
        // lastCoolDownTime is not written when no app was closed.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("lastCoolDownTime"));
        RecyclerView tips = AppTestSupport.top(activity).getView().findViewById(R.id.rv_help_tips);
        // Five items: the header at position 0, with the tips after it.
        assertEquals(5, tips.getAdapter().getItemCount());

        // A tip's read-more opens Help at that tip.
        tips.getLayoutManager().findViewByPosition(2).findViewById(R.id.btn_read_more).performClick();
        AppTestSupport.idle();
        Fragment help = AppTestSupport.top(activity);
        assertTrue(help instanceof HelpFragment);
        // Tapping the item at adapter position 2 opens Help at position 1, one less, because the
        // header takes position 0.
        assertEquals(1, help.getArguments().getInt("position"));
        back();
        assertTrue(AppTestSupport.top(activity) instanceof CpuCoolFinishFragment);

        // A back whose pop comes while the screen is not in front runs when it comes back.
        activity.onBackPressed();
        // The activity pauses right after back. Running the clock 1000 ms lets the pop come due
        // while paused, and the finish screen must stay on top.
        controller.pause();
        idleFor(1000);
        assertTrue(AppTestSupport.top(activity) instanceof CpuCoolFinishFragment);
        // Resuming runs the deferred back. The battery screen is on top and the list fragment is
        // removed.
        controller.resume();
        AppTestSupport.idle();
        assertTrue(AppTestSupport.top(activity) instanceof BatteryFragment);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ApplicationListFragment.TAG));
    }

    @Test
    public void coolDownEndingWhileStateIsSavedShowsItsFinishScreenOnceOnReturn() {
        ApplicationListFragment list = openListPastHelp();
        // The cool-down starts, runs 100 ms, and then the state is saved and the activity stopped
        // before it ends.
        list.getView().findViewById(R.id.btn_next).performClick();
        idleFor(100);
        controller.pause().saveInstanceState(new Bundle()).stop();
        // The result lands in preferences as JSON under coolerStatus, together with
        // isCleaningTaskComplete. Its closedAppsCount key holds 3.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(context).contains("coolerStatus"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertTrue(prefs.getBoolean("isCleaningTaskComplete", false));
        assertTrue(prefs.getString("coolerStatus", "").contains("\"closedAppsCount\":3"));
        // No fragment change happens while the state is saved.
        assertTrue(AppTestSupport.top(activity) instanceof ApplicationListFragment);

        // On return the finish screen shows the stored count. Both keys are removed, so it shows
        // only once.
        controller.restart().resume();
        AppTestSupport.idle();
        assertEquals("3", text(finishHeader(), R.id.tv_removed_apps_count));
        assertFalse(prefs.contains("coolerStatus"));
        assertFalse(prefs.contains("isCleaningTaskComplete"));
    }

    // ---- steps ----

    private BatteryFragment openBattery() {
        // Launches from the launcher intent, then presses Next on the power plan. The 1000 ms let
        // the battery screen's transition finish.
        controller = AppTestSupport.launch(AppTestSupport.launcherIntent(context));
        activity = controller.get();
        activity.findViewById(R.id.btn_next).performClick();
        idleFor(1000);
        return (BatteryFragment) AppTestSupport.top(activity);
    }

    /**
     * Next on the battery screen shows a progress dialog while the apps are scanned. It must be
     * showing before the wait.
     */
    private ApplicationListFragment openList() {
        openBattery().getView().findViewById(R.id.btn_next).performClick();
        AppTestSupport.idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        return waitForList();
    }

    /**
     * Marks both help steps viewed so the list opens with no overlay.
     */
    private ApplicationListFragment openListPastHelp() {
        AppPreferences.getInstance(context).prefs.edit().putBoolean("isCheckAppToCoolHelpViewed", true)
                .putBoolean("isAddToIgnoreListHelpViewed", true).commit();
        return openList();
    }

    private ApplicationListFragment waitForList() {
        AppTestSupport.idle();
        // The list is ready once the latest dialog has hidden. The extra 1000 ms let its reveal
        // finish.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        idleFor(1000);
        return (ApplicationListFragment) AppTestSupport.top(activity);
    }

    private void clean(ApplicationListFragment list) {
        list.getView().findViewById(R.id.btn_next).performClick();
        System.gc(); // a collection during the reveal must not lose the start of the cool-down
        waitFor(() -> AppTestSupport.top(activity) instanceof CpuCoolFinishFragment);
        idleFor(1000);
    }

    /**
     * The header is the tips list's first item.
     */
    private View finishHeader() {
        RecyclerView tips = AppTestSupport.top(activity).getView().findViewById(R.id.rv_help_tips);
        return tips.getLayoutManager().findViewByPosition(0);
    }

    private void back() {
        activity.onBackPressed();
        idleFor(1000);
    }

    /**
     * Without these load callbacks, the SoundPool shadow would not treat the sounds as loaded
     * before the cool-down plays them.
     */
    private void soundLoaded() {
        ShadowSoundPool pool = shadowOf(Effects.getInstance(context).getSoundPool());
        pool.notifyResourceLoaded(R.raw.sound_cooler, true);
        pool.notifyResourceLoaded(R.raw.sound_done, true);
    }

    /**
     * The broadcast is sticky, so a receiver registered later still gets the last state. A scale
     * of 100 makes the level a percent.
     */
    private void battery(int level, int status, int tenthsCelsius) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsCelsius));
        AppTestSupport.idle();
    }

    /**
     * Adds a package and a daily usage bucket spanning the last 4 hours. If usedLately, the app
     * was last used a minute ago; otherwise three hours ago.
     */
    private void install(String pkg, String label, boolean usedLately, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED | (system ? ApplicationInfo.FLAG_SYSTEM : 0);
        shadowOf(context.getPackageManager()).installPackage(info);
        long now = System.currentTimeMillis();
        long used = usedLately ? now - 60000 : now - 3 * 3600000;
        shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(now - 4 * 3600000).setLastTimeStamp(now)
                        .setLastTimeUsed(used).build());
    }

    /**
     * Needs every row laid out, since findViewByPosition gives null for rows not on screen.
     */
    private static List<String> rows(ApplicationListFragment list) {
        List<String> labels = new ArrayList<>();
        RecyclerView rv = list.getView().findViewById(R.id.rv_application_list);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            labels.add(text(rv.getLayoutManager().findViewByPosition(i), R.id.tv_title));
        }
        return labels;
    }

    private static List<Boolean> checks(ApplicationListFragment list) {
        List<Boolean> checked = new ArrayList<>();
        RecyclerView rv = list.getView().findViewById(R.id.rv_application_list);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            checked.add(((android.widget.CheckBox) rv.getLayoutManager().findViewByPosition(i).findViewById(R.id.chk_box)).isChecked());
        }
        return checked;
    }

    /**
     * A row counts as greyed when its background color equals R.color.gray.
     */
    private List<Boolean> greyed(ApplicationListFragment list) {
        List<Boolean> grey = new ArrayList<>();
        RecyclerView rv = list.getView().findViewById(R.id.rv_application_list);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View parent = rv.getLayoutManager().findViewByPosition(i).findViewById(R.id.vg_parent);
            grey.add(((ColorDrawable) parent.getBackground()).getColor() == context.getResources().getColor(R.color.gray));
        }
        return grey;
    }

    private static List<String> sorted(List<String> values) {
        List<String> copy = new ArrayList<>(values);
        Collections.sort(copy);
        return copy;
    }

    private static void tap(RecyclerView rv, int position) {
        touch(rv, position, 0);
    }

    /**
     * Holds the touch 200 ms past the long-press timeout, so the long press fires before the
     * finger lifts.
     */
    private static void longPress(RecyclerView rv, int position) {
        touch(rv, position, ViewConfiguration.getLongPressTimeout() + 200);
    }

    private static void touch(RecyclerView rv, int position, long holdMillis) {
        View row = rv.getLayoutManager().findViewByPosition(position);
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Runs the looper clock between down and up. With 0, as in tap, the touch is a plain
        // click.
        idleFor(holdMillis);
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis() + 10, MotionEvent.ACTION_UP, x, y, 0));
        AppTestSupport.idle();
    }

    /**
     * Returns the resource id the drawable was made from, to compare with R.drawable ids.
     */
    private static int icon(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }


    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper (with the clock near real time) until the background work is done. */
    private static void waitFor(BooleanSupplier done) {
        // At most 1500 rounds of 10 ms, about 15 s of looper time and as much real sleep. The
        // sleep gives the background threads real time to finish.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            idleFor(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Fails with "timed out" if the condition never held.
        assertTrue("timed out", done.getAsBoolean());
    }
}
