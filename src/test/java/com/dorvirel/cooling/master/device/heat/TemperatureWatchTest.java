/*
 * Exercises NotificationService and the background watch it runs. The watch's AsyncTask work is
 * moved onto real threads recorded in watchThreads, so tests can wait for them and join them.
 * hotPhoneInBackground builds the shared state: notifications on, a battery temperature broadcast,
 * two installed apps with usage stats (one on the ignore list), and this app in the background.
 * readOnce runs one watch pass and returns notification 2, whose tap intent later tests feed into
 * MainActivity to drive the clean, the finish screen and back navigation. KillRecorder and
 * watchThreads are static, so clearRecords empties both before each test.
 */
package com.dorvirel.cooling.master.device.heat;

import static com.dorvirel.cooling.master.device.heat.AppTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvirel.cooling.master.device.heat.services.NotificationService;
import com.dorvirel.cooling.master.device.heat.ui.fragments.CpuCoolerFinishFragment;
import com.dorvirel.cooling.master.device.heat.ui.fragments.CpuCoolerFinishFragmentAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * NotificationService and its background watch (tasks/Task), the notification
 * it posts, and the auto-clean that the notification's intent starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KillRecorder.class)
public class TemperatureWatchTest {

    /**
     * Package names of the fake installed apps. hotPhoneInBackground puts CHAT on the ignore list.
     */
    private static final String GAME = "com.example.game";
    private static final String CHAT = "com.example.chat";
    /**
     * The executor set in startWatch writes to this list from wherever AsyncTask work is
     * submitted, and tests read it, hence the synchronized list. The last entry is the newest
     * watch thread.
     */
    private static final List<Thread> watchThreads = Collections.synchronizedList(new ArrayList<Thread>());

    @Before
    public void clearRecords() {
        KillRecorder.killed.clear();
        watchThreads.clear();
    }

    @Test
    public void serviceIsStartedByTheAppAndByPowerPlanOnlyWhenOnAndNotRunning() {
        Context context = AppTestSupport.freshProcess();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // A fresh process has already queued one start of the service, with a time extra, before
        // any activity launches.
        Intent fromCm = app.getNextStartedService();
        assertEquals(NotificationService.class.getName(), fromCm.getComponent().getClassName());
        assertNotNull(fromCm.getStringExtra("time"));

        AppTestSupport.pastStartupPrompts(context);
        AppTestSupport.launch(AppTestSupport.launcherIntent(context));
        // With isNotificationEnable unset, the launch starts no service.
        assertNull(app.getNextStartedService());

        notifications(context, true);
        AppTestSupport.launch(AppTestSupport.launcherIntent(context));
        assertEquals(NotificationService.class.getName(), app.getNextStartedService().getComponent().getClassName());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, NotificationService.class);
        // Once the service is listed as running, a launch with notifications on starts nothing.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        AppTestSupport.launch(AppTestSupport.launcherIntent(context));
        assertNull(app.getNextStartedService());
    }

    @Test
    public void serviceRunsOneWatchStopsItselfWhenNotificationsAreOffAndCancelsTheWatch() throws Exception {
        // 455 tenths of a degree is 45.5 °C, above the 40 °C threshold.
        Context context = hotPhoneInBackground(455);
        ServiceController<NotificationService> service = startWatch();
        // A further start command while the watch runs adds no thread, so there is still exactly
        // one.
        service.startCommand(0, 2);
        assertEquals(1, watchThreads.size());

        // While notifications are on, stop_self_if_required keeps the service.
        Intent stopIfRequired = new Intent(context, NotificationService.class).setAction("stop_self_if_required");
        service.withIntent(stopIfRequired).startCommand(0, 3);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // Stopping the service cancels the watch, whose thread then ends.
        service.destroy();
        // join waits at most 5 s. The thread is then checked to have ended.
        watchThreads.get(0).join(5000);
        assertFalse(watchThreads.get(0).isAlive());

        // With notifications off the watch asks the service to stop itself, and it does.
        notifications(context, false);
        // Drains every service start already queued, so the next read sees only what the new watch
        // sends.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
        service = startWatch();
        // With notifications off, the watch itself sends stop_self_if_required, which the test
        // then delivers by hand.
        Intent fromWatch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("stop_self_if_required", fromWatch.getAction());
        service.withIntent(fromWatch).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void hotReadingInBackgroundPostsTheAutoCleanNotification() throws Exception {
        Context context = hotPhoneInBackground(455);
        // A cool-down three hours ago is outside the quiet time (one hour ago is inside it, as the
        // next test shows), and Fahrenheit is chosen.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("lastCoolDownTime", System.currentTimeMillis() - 3 * 3600_000L)
                .putBoolean("isTemperatureUnitCelsius", false).commit();
        // The stored serial number 3 is copied into the tap intent as serial_number.
        AppPreferences.getInstance(context).prefs.edit().putLong("intentSerialNumber", 3).commit();

        Notification notification = readOnce(context);

        // 45.5 °C is 45.5 × 9 / 5 + 32 = 113.9 °F, shown rounded to 114.
        assertEquals("Phone temperature is high: 114°F. Tap to cool down.",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("auto_clean_running_apps", false));
        // A JSON array holding only GAME, because CHAT is ignored. Each package has two daily
        // usage buckets yet appears once.
        assertEquals("[\"" + GAME + "\"]", tap.getStringExtra("runningApps"));
        assertEquals(45.5f, tap.getFloatExtra("temperature", 0), 0.001f);
        assertEquals(3L, tap.getLongExtra("serial_number", -1));
    }

    @Test
    public void noNotificationAtThresholdInForegroundInQuietTimeOrWithOnlyIgnoredApps() throws Exception {
        // 400 tenths equals the 40 °C threshold, and a reading at the threshold posts nothing.
        Context context = hotPhoneInBackground(400);
        assertNull("at the threshold", readOnce(context));

        // The sticky broadcast replaces the reading with a hot one for the checks that follow.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 455));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("lastCoolDownTime", System.currentTimeMillis() - 3600_000L).commit();
        assertNull("in the quiet time", readOnce(context));

        // Removing lastCoolDownTime ends the quiet time. Ignoring GAME as well leaves no app to
        // list.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("lastCoolDownTime").commit();
        CM.getDatabase(context).getIgnoreListTable().insertIgnoreApp(GAME);
        assertNull("only ignored apps", readOnce(context));

        CM.getDatabase(context).getIgnoreListTable().deleteApp(GAME);
        // GAME is listed again, and this time the app's own process is marked foreground.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(foreground(context, true));
        assertNull("app in front", readOnce(context));

        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(foreground(context, false));
        assertNotNull("control: same state in the background", readOnce(context));
    }

    @Test
    public void notificationIntentCoolsTheListedAppsAndShowsTheFinishScreen() throws Exception {
        Context context = hotPhoneInBackground(455);
        // With CHAT off the ignore list, both apps go into the tap intent and the clean.
        CM.getDatabase(context).getIgnoreListTable().deleteApp(CHAT);
        Intent tap = shadowOf(readOnce(context).contentIntent).getSavedIntent();
        AppTestSupport.pastStartupPrompts(context);

        // Launched from the notification; the sounds finish loading before the screens start.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).create();
        MainActivity activity = controller.get();
        // Marks sound_cooler loaded on the shadow SoundPool. The playback count below shows it
        // then played once.
        shadowOf(Effects.getInstance(activity).getSoundPool()).notifyResourceLoaded(R.raw.sound_cooler, true);
        controller.start().postCreate(null).resume().visible();
        AppTestSupport.idle();
        // Back stack names: the power plan, the battery screen, then the cooling screen under
        // CoolingFragment.TAG.
        assertEquals(Arrays.asList(PowerPlanFragment.class.getName(), BatteryFragment.class.getName(), CoolingFragment.TAG), stack(activity));
        assertNotNull(AppTestSupport.top(activity).getView().findViewById(R.id.img_fan).getAnimation());
        assertEquals(1, shadowOf(Effects.getInstance(activity).getSoundPool()).getResourcePlaybacks(R.raw.sound_cooler).size());
        // The tap carried serial 0, the stored value on a fresh process. Handling it raised the
        // stored value to 1.
        assertEquals(1L, AppPreferences.getInstance(context).getIntentSerialNumber());
        // Both extras are stripped from the activity's intent once handled.
        assertFalse(activity.getIntent().hasExtra("auto_clean_running_apps"));
        assertFalse(activity.getIntent().hasExtra("runningApps"));

        awaitFinishScreen(activity);
        // Both GAME and CHAT are killed, in either order, and the header shows the count 2.
        assertEquals(2, KillRecorder.killed.size());
        assertTrue(KillRecorder.killed.containsAll(Arrays.asList(GAME, CHAT)));
        RecyclerView tips = AppTestSupport.top(activity).getView().findViewById(R.id.rv_help_tips);
        assertTrue(tips.getAdapter() instanceof CpuCoolerFinishFragmentAdapter);
        View header = tips.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("2", ((TextView) header.findViewById(R.id.tv_removed_apps_count)).getText().toString());
        assertEquals("Apps closed", ((TextView) header.findViewById(R.id.tv_device_cool_done)).getText().toString());


        // btn_finish is found through the root view, outside the list header.
        header.getRootView().findViewById(R.id.btn_finish).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishScreenOpensHelpAndBackClosesTowardCoolingWithoutRepeating() throws Exception {
        Context context = AppTestSupport.freshProcess();
        AppTestSupport.pastStartupPrompts(context);
        // Serial 0 matches the fresh stored value, so this intent runs the clean of GAME.
        ActivityController<MainActivity> controller = AppTestSupport.launch(autoCleanIntent(context, 0));
        MainActivity activity = controller.get();
        awaitFinishScreen(activity);
        View finish = AppTestSupport.top(activity).getView();

        finish.findViewById(R.id.btnTips).performClick();
        settle();
        assertTrue(AppTestSupport.top(activity) instanceof HelpFragment);
        activity.onBackPressed();
        settle();
        RecyclerView tips = finish.findViewById(R.id.rv_help_tips);
        // List position 2 holds a tip whose read-more button opens help with position 1.
        tips.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btn_read_more).performClick();
        settle();
        assertTrue(AppTestSupport.top(activity) instanceof HelpFragment);
        assertEquals(1, AppTestSupport.top(activity).getArguments().getInt("position"));
        activity.onBackPressed();
        settle();
        assertTrue(AppTestSupport.top(activity) instanceof CpuCoolerFinishFragment);

        // Back from the finish screen leaves only the power plan and battery entries.
        activity.onBackPressed();
        settle();
        assertEquals(Arrays.asList(PowerPlanFragment.class.getName(), BatteryFragment.class.getName()), stack(activity));

        // A recreation (rotation) builds the battery screen again from the same intent: no second clean.
        controller.recreate();
        settle();
        assertEquals(Arrays.asList(PowerPlanFragment.class.getName(), BatteryFragment.class.getName()), stack(controller.get()));
        // After recreation the stored serial is still 1 and GAME was killed once, since the
        // intent's serial 0 no longer matches.
        assertEquals(1L, AppPreferences.getInstance(context).getIntentSerialNumber());
        assertEquals(Collections.singletonList(GAME), KillRecorder.killed);
    }

    @Test
    public void coolDownEndingWhileAwayShowsItsFinishScreenOnReturnOrAfterRecreation() throws Exception {
        Context context = AppTestSupport.freshProcess();
        AppTestSupport.pastStartupPrompts(context);
        ActivityController<MainActivity> controller = AppTestSupport.launch(autoCleanIntent(context, 0));
        // Paused before the clean ends, so its result is awaited as the coolerStatus preference,
        // and resume shows the finish screen.
        controller.pause();
        awaitParkedResult(context);
        controller.resume();
        settle();
        assertTrue(AppTestSupport.top(controller.get()) instanceof CpuCoolerFinishFragment);

        // Away again, and the activity is recreated (rotated) meanwhile.
        controller = AppTestSupport.launch(autoCleanIntent(context, 1));
        controller.pause();
        awaitParkedResult(context);
        controller.recreate();
        settle();
        assertTrue(AppTestSupport.top(controller.get()) instanceof CpuCoolerFinishFragment);
    }

    @Test
    public void staleSerialNumberOpensNothingExtra() {
        Context context = AppTestSupport.freshProcess();
        AppTestSupport.pastStartupPrompts(context);
        // Serial 5 does not match the stored 0, so only the power plan opens, the stored value
        // stays 0, and no app is killed.
        MainActivity activity = AppTestSupport.launch(autoCleanIntent(context, 5)).get();
        settle();
        assertEquals(Collections.singletonList(PowerPlanFragment.class.getName()), stack(activity));
        assertEquals(0L, AppPreferences.getInstance(context).getIntentSerialNumber());
        assertTrue(KillRecorder.killed.isEmpty());
    }

    /** Notifications on, threshold 40 °C, a battery reading, two running installed apps (one ignored, each in two daily buckets), app in the background. */
    private static Context hotPhoneInBackground(int tenthsOfDegree) {
        Context context = AppTestSupport.freshProcess();
        notifications(context, true);
        UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        for (String pkg : new String[] {GAME, CHAT}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            // FLAG_INSTALLED is set on the application info of each added package.
            info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
            shadowOf(context.getPackageManager()).installPackage(info);
            // Each package gets one bucket ending now and, below, one ending a minute earlier,
            // both as daily intervals.
            shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                    .setPackageName(pkg).setFirstTimeStamp(now - 60_000).setLastTimeStamp(now).setLastTimeUsed(now - 1000).build());
            // Used before midnight too: a second daily bucket for the same package.
            shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                    .setPackageName(pkg).setFirstTimeStamp(now - 86_400_000).setLastTimeStamp(now - 60_000).setLastTimeUsed(now - 120_000).build());
        }
        CM.getDatabase(context).getIgnoreListTable().insertIgnoreApp(CHAT);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(foreground(context, false));
        // The battery broadcast's temperature extra is in tenths of a degree. Being sticky, it is
        // what a later register for ACTION_BATTERY_CHANGED returns.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", tenthsOfDegree));
        return context;
    }

    private static List<ActivityManager.RunningAppProcessInfo> foreground(Context context, boolean inFront) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), 1, null);
        // Importance alone tells foreground from background here: IMPORTANCE_FOREGROUND when
        // inFront, IMPORTANCE_CACHED otherwise.
        process.importance = inFront ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        return Collections.singletonList(process);
    }

    private static void notifications(Context context, boolean on) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isNotificationEnable", on).commit();
    }

    /**
     * Starts NotificationService with its watch on a thread of our own, and waits until the watch
     * has taken its reading (it then sleeps till the next interval) or has ended.
     */
    private static ServiceController<NotificationService> startWatch() throws InterruptedException {
        // Each AsyncTask run gets its own new thread, recorded in watchThreads, so the watch can
        // sleep between readings without holding up the test thread.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> {
            Thread thread = new Thread(runnable);
            watchThreads.add(thread);
            thread.start();
        });
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        // The last recorded thread is the one this start created.
        Thread thread = watchThreads.get(watchThreads.size() - 1);
        // At most 500 polls of 10 ms, about 5 s. If neither state is reached, the helper returns
        // anyway.
        for (int i = 0; i < 500 && thread.getState() != Thread.State.TIMED_WAITING && thread.isAlive(); i++) {
            Thread.sleep(10);
        }
        return service;
    }

    /** One reading of the watch: returns the temperature notification it posted, or null. */
    private static Notification readOnce(Context context) throws InterruptedException {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Earlier notifications are cleared, so a non-null result comes from this pass.
        manager.cancelAll();
        ServiceController<NotificationService> service = startWatch();
        // Destroying right after the first reading cancels the watch, so each call is a single
        // pass.
        service.destroy();
        // 2 is the id under which the temperature notification is posted.
        return shadowOf(manager).getNotification(2);
    }

    private static void awaitParkedResult(Context context) throws InterruptedException {
        // Each round idles the main looper 20 ms and sleeps 10 ms, up to 1000 rounds, so both the
        // background work and main-thread posts can advance. A timeout returns silently.
        for (int i = 0; i < 1000 && !PreferenceManager.getDefaultSharedPreferences(context).contains("coolerStatus"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private static void awaitFinishScreen(MainActivity activity) throws InterruptedException {
        // Same polling as awaitParkedResult. A timeout is caught by the assert after settle.
        for (int i = 0; i < 1000 && activity.getSupportFragmentManager().findFragmentByTag(CpuCoolerFinishFragment.TAG) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        settle();
        assertTrue(AppTestSupport.top(activity) instanceof CpuCoolerFinishFragment);
    }


    /**
     * Names of the back stack entries, bottom first.
     */
    private static List<String> stack(MainActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            names.add(fm.getBackStackEntryAt(i).getName());
        }
        return names;
    }

    private static Intent autoCleanIntent(Context context, long serialNumber) {
        // The caller picks the serial number to match or miss the stored value. The temperature is
        // 47 °C and only GAME is listed.
        return new Intent(context, MainActivity.class).putExtra("auto_clean_running_apps", true)
                .putExtra("runningApps", "[\"" + GAME + "\"]").putExtra("temperature", 47f).putExtra("serial_number", serialNumber);
    }
}
