/*
 * Drives MainActivity under Robolectric from a fresh process and checks only what can be seen from
 * outside: toasts, whether the activity finishes, the fragment back stack, the dialog showing,
 * started intents and stored default preferences. Each test begins with
 * AppTestSupport.freshProcess and often launches several times into the same context. Stored
 * preferences and the process-wide remote config therefore carry over from one launch to the next
 * within a test. Helpers at the bottom set the usage-stats app op, load remote config from a temp
 * JSON file, and read back the showing dialog and the power plan mark images. Tests that need the
 * power plan screen itself call pastStartupPrompts first, so they can read its views through
 * top().
 */
package com.dorvirel.cooling.master.device.heat;

import static com.dorvirel.cooling.master.device.heat.AppTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.viewpagerindicator.PageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

/**
 * Start gate, power plan screen, its start-up prompts (tutorial, usage access, high-temperature
 * notice, update check) and back, each run from the launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndPowerPlanTest {

    // --- start gate ---

    @Test
    public void freshInstallStartsAndEachStartCountsOneSession() {
        Context context = AppTestSupport.freshProcess();
        MainActivity first = launch(context);
        assertFalse(first.isFinishing());
        assertNotNull(first.getSupportFragmentManager().findFragmentByTag(PowerPlanFragment.class.getName()));
        // The -9 default tells a missing key apart from a stored zero. After the first launch both
        // counters exist and hold 0.
        assertEquals(0, prefs(context).getInt("skipUpdateDialogSessionCount", -9));
        assertEquals(0, prefs(context).getInt("interstitial_ads_sessions_count", -9));

        // The second launch reuses the stored preferences, so each counter goes from 0 to 1, one
        // step per start.
        launch(context);
        assertEquals(1, prefs(context).getInt("skipUpdateDialogSessionCount", -9));
        assertEquals(1, prefs(context).getInt("interstitial_ads_sessions_count", -9));
    }

    @Test
    public void suspendedInstallShowsTheStoredMessageAndFinishes() {
        Context context = AppTestSupport.freshProcess();
        // commit writes synchronously, unlike apply, so the values are stored before the launch
        // reads them.
        prefs(context).edit().putBoolean("isAuthenticated", false).putString("authMessage", "Suspended").commit();

        MainActivity activity = launch(context);

        // The toast text is the stored authMessage. No fragment is added, so the back stack stays
        // at zero entries.
        assertEquals("Suspended", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void remoteKillSwitchFinishesOnlyWithAMessage() throws Exception {
        Context context = AppTestSupport.freshProcess();
        // With the kill switch on and a non-empty disableMessage, the message is shown as a toast
        // and the activity finishes.
        remoteConfig(context, "{\"isDisable\": true, \"disableMessage\": \"Closed for maintenance\"}");
        MainActivity activity = launch(context);
        assertEquals("Closed for maintenance", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // The flag stays true but the message is empty. The start must then go on to the power
        // plan, so a finish needs both the flag and a message.
        remoteConfig(context, "{\"isDisable\": true, \"disableMessage\": \"\"}");
        activity = launch(context);
        assertFalse(activity.isFinishing());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(PowerPlanFragment.class.getName()));
    }

    // --- power plan screen ---

    @Test
    public void powerPlanChoiceIsMarkedStoredAndShownOnTheNextLaunch() {
        Context context = AppTestSupport.freshProcess();
        // Called before launching so that top() returns the power plan screen, whose views this
        // test clicks and reads.
        AppTestSupport.pastStartupPrompts(context);
        View screen = AppTestSupport.top(launch(context)).getView();
        // The arguments are the power-save drawable, then the high-performance one. On a fresh
        // install power save is marked.
        assertImages(screen, R.drawable.mark, R.drawable.unmark);

        screen.findViewById(R.id.ll_high_performance).performClick();
        assertImages(screen, R.drawable.unmark, R.drawable.mark);
        // High performance is stored as 2 and power save as 1. A missing write would read back as
        // the 0 default.
        assertEquals(2, prefs(context).getInt("powerPlanMode", 0));
        // A new launch reads powerPlanMode back and shows the same marks. The earlier screen
        // reference is still clicked afterwards.
        assertImages(AppTestSupport.top(launch(context)).getView(), R.drawable.unmark, R.drawable.mark);

        screen.findViewById(R.id.ll_power_save).performClick();
        assertImages(screen, R.drawable.mark, R.drawable.unmark);
        assertEquals(1, prefs(context).getInt("powerPlanMode", 0));
    }

    @Test
    public void buttonsOpenTheirScreensOnTopOnceAndTheBannerFollows() {
        Context context = AppTestSupport.freshProcess();
        AppTestSupport.pastStartupPrompts(context);
        MainActivity activity = launch(context);
        View screen = AppTestSupport.top(activity).getView();
        // The banner is looked up as the second child of the container's parent before any other
        // screen opens.
        View banner = ((ViewGroup) activity.findViewById(R.id.container).getParent()).getChildAt(1);

        screen.findViewById(R.id.img_option).performClick();
        settle();
        assertTrue(AppTestSupport.top(activity) instanceof SettingsFragment);
        // The same banner view object moves into the settings screen's ad_view_container, so it is
        // compared by identity.
        assertSame(AppTestSupport.top(activity).getView().findViewById(R.id.ad_view_container), banner.getParent());
        // A second tap while settings is on top adds nothing: the stack holds two entries, the
        // power plan and one settings screen.
        screen.findViewById(R.id.img_option).performClick();
        settle();
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.onBackPressed();
        settle();
        // Popping the settings screen leaves the banner with no parent at this point.
        assertNull(banner.getParent());

        screen.findViewById(R.id.btn_next).performClick();
        settle();
        assertTrue(AppTestSupport.top(activity) instanceof BatteryFragment);
        activity.onBackPressed();
        settle();

        // Each button is clicked on the original power plan view after the screen above it has
        // been popped with back.
        screen.findViewById(R.id.ivSpecialThanks).performClick();
        settle();
        assertTrue(AppTestSupport.top(activity) instanceof SpecialThanksFragment);
    }

    // --- tutorial ---

    @Test
    public void tutorialLastPageMarksItViewedAndReturnsToThePowerPlan() {
        Context context = AppTestSupport.freshProcess();
        // Usage access is granted so that its dialog is out of the way. On a fresh process the
        // tutorial is the top fragment.
        usageAccess(context, true);
        MainActivity activity = launch(context);
        View tutorial = AppTestSupport.top(activity).getView();
        ViewPager pager = tutorial.findViewById(R.id.pager);
        // There are four pages, indices 0 to 3, so setCurrentItem(3) on the indicator selects the
        // last one.
        assertEquals(4, pager.getAdapter().getCount());

        ((PageIndicator) tutorial.findViewById(R.id.page_indicator)).setCurrentItem(3);
        AppTestSupport.idle();
        assertEquals(3, pager.getCurrentItem());
        // Scans every page view the pager currently holds for a visible btn_next. A second visible
        // one fails the assert, and none leaves start null, so the click below throws.
        View start = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.btn_next);
            if (button.getVisibility() == View.VISIBLE) {
                assertNull("only the last page shows the button", start);
                start = button;
            }
        }
        start.performClick();
        settle();

        assertTrue(AppPreferences.getInstance(context).prefs.getBoolean("isTutorialViewed", false));
        assertTrue(AppTestSupport.top(activity) instanceof PowerPlanFragment);
        // Closing the tutorial leaves one entry, the power plan. A relaunch shows no tutorial
        // since the viewed flag is stored, so its stack also has one entry.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(1, launch(context).getSupportFragmentManager().getBackStackEntryCount());
    }

    // --- usage access, high-temperature notice ---

    @Test
    public void usageAccessDialogOpensTheSettingThenTheHintOrFinishesOnLater() {
        Context context = AppTestSupport.freshProcess();
        // The tutorial is marked viewed and access is ignored, so the first dialog on launch is
        // the usage access request.
        AppPreferences.getInstance(context).setTutorialViewed();
        usageAccess(context, false);
        MainActivity activity = launch(context);
        AlertDialog dialog = shownDialog();
        assertEquals(context.getString(R.string.permission_to_get_running_apps),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Not cancelable, so only the buttons close it.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // The settings screen starts at once. The hint activity is queued only after the main
        // looper advances, so the queue is empty until 800 ms have been idled.
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        Intent hintIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), hintIntent.getComponent().getClassName());
        // The hint activity is built from the captured intent. Its content's first child is the
        // TextView whose tap finishes it.
        Main2Activity hint = Robolectric.buildActivity(Main2Activity.class, hintIntent).setup().get();
        TextView hintText = (TextView) ((ViewGroup) hint.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(context.getString(R.string.usage_access_hint), hintText.getText().toString());
        hintText.performClick();
        assertTrue(hint.isFinishing());

        // Access is still ignored, so a new launch shows the dialog again, and its negative button
        // finishes the activity.
        activity = launch(context);
        shownDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withUsageAccessTheNoticeShowsOnceAndItsButtonStoresIt() {
        Context context = AppTestSupport.freshProcess();
        AppPreferences.getInstance(context).setTutorialViewed();
        usageAccess(context, true);
        launch(context);
        AlertDialog notice = shownDialog();
        assertEquals(context.getString(R.string.high_temperature_notification_message),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());

        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertFalse(notice.isShowing());
        assertTrue(AppPreferences.getInstance(context).prefs.getBoolean("isHighTemperatureNotificationEnableViewed", false));
        // With the viewed flag stored, the next launch shows no notice, and shownDialog returns
        // null.
        launch(context);
        assertNull(shownDialog());
    }

    // --- update check ---

    @Test
    public void updateDialogShowsOnceTheSessionsReachTheSkipCount() throws Exception {
        Context context = AppTestSupport.freshProcess();
        // Prompts are past and access is granted, so the update check is what decides whether a
        // dialog shows.
        AppTestSupport.pastStartupPrompts(context);
        usageAccess(context, true);
        // The remote version 9.9 differs from the installed one, and the store URL is what the
        // positive button opens.
        remoteConfig(context, "{\"force_update_required\": true, \"force_update_current_version\": \"9.9\","
                + " \"force_update_store_url\": \"market://details?id=cooler\"}");
        // As in the first test, the two launches store 0 and then 1, and neither shows the dialog.
        launch(context);
        launch(context);
        assertNull(shownDialog());
        assertEquals(1, prefs(context).getInt("skipUpdateDialogSessionCount", -9));

        // The third launch shows the dialog and stores -1 as the session count.
        MainActivity activity = launch(context);
        AlertDialog update = shownDialog();
        assertEquals(-1, prefs(context).getInt("skipUpdateDialogSessionCount", -9));
        assertFalse(shadowOf(update).isCancelable());
        // Item 0 of the dialog's list is the dont_ask_frequent string.
        assertEquals(context.getString(R.string.dont_ask_frequent), update.getListView().getAdapter().getItem(0));
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=cooler", store.getDataString());

        // Seeded 1, the value the count held just before the third launch showed the dialog above,
        // so this launch shows it again. The negative button then stores 5 as the skip count.
        prefs(context).edit().putInt("skipUpdateDialogSessionCount", 1).commit();
        launch(context);
        shownDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertEquals(5, prefs(context).getInt("skipUpdateDialogCount", 0));

        // Seeded 4, one below the skip count of 5 stored above, so this launch reaches it and
        // shows the dialog. The neutral button then stores 20.
        prefs(context).edit().putInt("skipUpdateDialogSessionCount", 4).commit();
        launch(context);
        shownDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppTestSupport.idle();
        assertEquals(20, prefs(context).getInt("skipUpdateDialogCount", 0));
    }

    @Test
    public void sameVersionOrNoFlagResetsTheCountWithoutDialog() throws Exception {
        Context context = AppTestSupport.freshProcess();
        AppTestSupport.pastStartupPrompts(context);
        usageAccess(context, true);
        // The remote version equals the installed one, so even with the flag set no dialog shows
        // and the seeded 5 is reset to -1.
        remoteConfig(context, "{\"force_update_required\": true, \"force_update_current_version\": \""
                + UpdateDialogManager.getAppVersion(context) + "\"}");
        prefs(context).edit().putInt("skipUpdateDialogSessionCount", 5).commit();
        launch(context);
        assertNull(shownDialog());
        assertEquals(-1, prefs(context).getInt("skipUpdateDialogSessionCount", -9));

        // With the flag off, a differing version gives the same reset and no dialog.
        remoteConfig(context, "{\"force_update_required\": false, \"force_update_current_version\": \"9.9\"}");
        prefs(context).edit().putInt("skipUpdateDialogSessionCount", 5).commit();
        launch(context);
        assertNull(shownDialog());
        assertEquals(-1, prefs(context).getInt("skipUpdateDialogSessionCount", -9));
    }

    // --- back ---

    @Test
    public void backClosesTheTopScreenAndForegroundsTheOneBelowThenFinishes() {
        Context context = AppTestSupport.freshProcess();
        AppTestSupport.pastStartupPrompts(context);
        usageAccess(context, true);
        MainActivity activity = launch(context);
        AppTestSupport.top(activity).getView().findViewById(R.id.img_option).performClick();
        settle();
        // Access is revoked only after settings opened, so any dialog seen after back comes from
        // the power plan returning to the foreground.
        usageAccess(context, false);

        activity.onBackPressed();
        settle();
        assertTrue(AppTestSupport.top(activity) instanceof PowerPlanFragment);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName()));
        assertNotNull("the power plan came to the foreground and checked usage access again", shownDialog());
        assertFalse(activity.isFinishing());

        // With only the power plan entry left, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // --- helpers ---

    private static MainActivity launch(Context context) {
        // Each call builds a new MainActivity from the launcher intent. The shared context keeps
        // preferences between calls.
        return AppTestSupport.launch(AppTestSupport.launcherIntent(context)).get();
    }


    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Robolectric's AppOpsManager allows every op by default; the mode is set either way. */
    private static void usageAccess(Context context, boolean granted) {
        // Set for this process's uid and package. MODE_IGNORED stands for denied access,
        // MODE_ALLOWED for granted.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** The latest dialog if it is showing, else null. */
    private static AlertDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so isShowing is what tells a present
        // dialog from none.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static void assertImages(View screen, int powerSave, int highPerformance) {
        // getCreatedFromResId gives the drawable resource each ImageView was set from, so marks
        // are compared by resource id.
        assertEquals(powerSave, shadowOf(((ImageView) screen.findViewById(R.id.img_power_save)).getDrawable()).getCreatedFromResId());
        assertEquals(highPerformance, shadowOf(((ImageView) screen.findViewById(R.id.img_high_performance)).getDrawable()).getCreatedFromResId());
    }

    /** Activates the given values in the one remote config instance of the process. */
    private static void remoteConfig(Context context, String json) throws Exception {
        // The JSON goes to a temp file that is deleted at JVM exit. The remoteconfig.file property
        // points the fetch at it.
        File file = File.createTempFile("remote-config", ".json");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(json);
        }
        System.setProperty("remoteconfig.file", file.getPath());
        try {
            FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            // fetch(0) allows no cache age, and activateFetched must return true, meaning the
            // fetched values were applied.
            config.fetch(0);
            assertTrue(config.activateFetched());
        } finally {
            // Cleared in finally so the property does not outlive this call, even when the assert
            // fails.
            System.clearProperty("remoteconfig.file");
        }
    }
}
