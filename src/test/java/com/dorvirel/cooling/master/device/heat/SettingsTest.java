/*
 * Opens the settings list from a clean launch past the startup prompts and works through it row by
 * row. Each effect is checked where the app leaves it: default shared preferences, the shadow
 * application's queues of started activities and services, the shadow alarm manager and toasts.
 * Rows are addressed by fixed positions, so the title check in the first test is what ties each
 * index to its row. The notification test drains the started-service queue first, then reads
 * started and stopped services in the order the switch produces them, so each assertion consumes
 * exactly the entry it expects.
 */
package com.dorvirel.cooling.master.device.heat;

import static com.dorvirel.cooling.master.device.heat.AppTestSupport.tapRow;
import static com.dorvirel.cooling.master.device.heat.AppTestSupport.settle;
import static com.dorvirel.cooling.master.device.heat.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.dorvirel.cooling.master.device.heat.services.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** The settings screen and the temperature-notification settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsRowsToggleTheirPrefsAndUnitDialogStoresFahrenheit() {
        MainActivity activity = openSettings();
        RecyclerView list = AppTestSupport.top(activity).getView().findViewById(R.id.rv_application_list);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        String[] titles = {"Animation", "Sound", "Notification", "Ignore list", "Combined list", "Temperature unit",
                "Help", "More apps", "Rate us", "Feedback", "Special thanks", "About us"};
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(list, i), R.id.tv_title));
        }

        assertTrue(activity.isAnimationEnable());
        // Indexed like the rows; null marks the Notification and Ignore list rows, which open
        // screens instead of flipping a preference. Each toggle row is expected checked by default
        // and unchecked after one tap.
        String[] toggles = {"isAnimationEnable", "isSoundEnable", null, null, "isComboListEnable"};
        for (int i = 0; i < toggles.length; i++) {
            if (toggles[i] == null) {
                continue;
            }
            assertTrue(((CheckBox) row(list, i).findViewById(R.id.chk_box)).isChecked());
            tapRow(list, i);
            // The default true makes a missing key fail too, so the tap must store false rather
            // than just leave the key absent.
            assertFalse(toggles[i], prefs.getBoolean(toggles[i], true));
            assertFalse(((CheckBox) row(list, i).findViewById(R.id.chk_box)).isChecked());
        }
        assertFalse(activity.isAnimationEnable());
        // Tapping the animation row again stores true, and the activity's isAnimationEnable()
        // follows the preference in both directions.
        tapRow(list, 0);
        assertTrue(prefs.getBoolean("isAnimationEnable", false));
        assertTrue(activity.isAnimationEnable());

        assertEquals("°C", text(row(list, 5), R.id.tv_detail));
        tapRow(list, 5);
        AlertDialog units = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("°F", units.getListView().getAdapter().getItem(1));
        // Clicks list position 1, the °F entry, as a user would in the unit dialog; settle() then
        // lets the row redraw its detail text.
        units.getListView().performItemClick(null, 1, 1);
        settle();
        assertFalse(prefs.getBoolean("isTemperatureUnitCelsius", true));
        assertEquals("°F", text(row(list, 5), R.id.tv_detail));
    }

    @Test
    public void settingsRowsOpenScreensStorePagesAndFeedbackMail() {
        MainActivity activity = openSettings();
        Fragment settings = AppTestSupport.top(activity);
        RecyclerView list = settings.getView().findViewById(R.id.rv_application_list);

        Class<?>[] screens = {null, null, TemperatureNotificationSettingsFragment.class, IgnoreListFragment.class, null, null,
                HelpFragment.class, null, null, null, SpecialThanksFragment.class, AboutFragment.class};
        // Each screen row must open exactly that fragment, and back must return to the same
        // settings fragment instance, not a new one, so the later rows still act on this list.
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] != null) {
                tapRow(list, i);
                assertEquals(screens[i], AppTestSupport.top(activity).getClass());
                activity.onBackPressed();
                settle();
                assertEquals(settings, AppTestSupport.top(activity));
            }
        }

        ShadowApplication app = shadowOf(activity.getApplication());
        tapRow(list, 7);
        Intent moreApps = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, moreApps.getAction());
        assertTrue(moreApps.getDataString().startsWith("https://play.google.com/store/apps/dev?id="));
        tapRow(list, 8);
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
                app.getNextStartedActivity().getDataString());

        tapRow(list, 9);
        Intent mail = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Feedback - Cooling Master 1.0[" + Build.MODEL + "-" + Build.VERSION.RELEASE + "]",
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNull(ShadowToast.getLatestToast());
        // From here the shadow only starts activities that resolve, so with no mail app installed
        // the same feedback tap can't start and the app falls back to a toast.
        app.checkActivities(true);
        tapRow(list, 9);
        assertEquals("No email app found", ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        settle();
        assertTrue(AppTestSupport.top(activity) instanceof PowerPlanFragment);

        // Rotated while the settings screen's exit animation runs: the animation ends quietly.
        AppTestSupport.top(activity).getView().findViewById(R.id.img_option).performClick();
        settle();
        activity.onBackPressed();
        // recreate() comes right after back, before settle() lets the exit animation finish; the
        // final settle() only has to complete without throwing.
        activity.recreate();
        settle();
    }

    @Test
    public void notificationSwitchDrivesAlarmAndServiceAndSliderStoresThreshold() {
        MainActivity activity = openSettings();
        RecyclerView list = AppTestSupport.top(activity).getView().findViewById(R.id.rv_application_list);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        ShadowApplication app = shadowOf(activity.getApplication());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Empties the queue of services started during launch, so the first
        // getNextStartedService() below sees only the one the switch starts.
        while (app.getNextStartedService() != null) {
        }

        // Stored off: the screen opens unchecked, with no alarm and the service stopped.
        tapRow(list, 2);
        View screen = AppTestSupport.top(activity).getView();
        CheckBox box = screen.findViewById(R.id.cbEnableNotification);
        assertFalse(box.isChecked());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.vgThresholdContainer).getVisibility());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Opening the screen with notifications off stops the service right away, which is read
        // here before any switch tap.
        assertEquals(NotificationService.class.getName(), app.getNextStoppedService().getComponent().getClassName());

        // On, off, and on again (the cancelled alarm must not count as still scheduled).
        for (int round = 0; round < 2; round++) {
            screen.findViewById(R.id.vgCheckboxNotification).performClick();
            assertTrue(box.isChecked());
            assertTrue(prefs.getBoolean("isNotificationEnable", false));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.vgThresholdContainer).getVisibility());
            assertEquals(1, alarms.getScheduledAlarms().size());
            // The alarm is checked in full each round: wake-up wall-clock type, a 60000 ms (one
            // minute) repeat, and a PendingIntent whose saved intent carries the notification
            // alarm action.
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            assertEquals(60000L, alarm.getIntervalMs());
            assertEquals("com.dorvirel.action.NOTIFICATION_ALARM", shadowOf(alarm.operation).getSavedIntent().getAction());
            assertEquals(NotificationService.class.getName(), app.getNextStartedService().getComponent().getClassName());
            if (round == 0) {
                screen.findViewById(R.id.vgCheckboxNotification).performClick();
                assertFalse(box.isChecked());
                assertFalse(prefs.getBoolean("isNotificationEnable", true));
                assertTrue(alarms.getScheduledAlarms().isEmpty());
                assertEquals(NotificationService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
            }
        }

        // Slider: 0-100 maps to 20-60 °C, both labels follow, -/+ move by 3.
        assertEquals(50, ((android.widget.SeekBar) screen.findViewById(R.id.sbTemperature)).getProgress());
        // The labels fit a linear scale: progress 50 gives 40 °C (104 °F); two + taps make 56, or
        // 42.4 °C, shown as 42°C and 108°F; one − tap makes 53, or 41.2 °C, shown as 41°C and
        // 106°F.
        assertEquals("40°C", text(screen, R.id.tvTemperature1));
        assertEquals("104°F", text(screen, R.id.tvTemperature2));
        screen.findViewById(R.id.ivPlus).performClick();
        screen.findViewById(R.id.ivPlus).performClick();
        assertEquals("42°C", text(screen, R.id.tvTemperature1));
        assertEquals("108°F", text(screen, R.id.tvTemperature2));
        screen.findViewById(R.id.ivMinus).performClick();
        assertEquals("41°C", text(screen, R.id.tvTemperature1));
        assertEquals("106°F", text(screen, R.id.tvTemperature2));

        activity.onBackPressed();
        settle();
        assertTrue(AppTestSupport.top(activity) instanceof SettingsFragment);
        // After leaving, the stored threshold is the Celsius value shown, 41, not the slider
        // progress 53.
        assertEquals(41, prefs.getInt("temperatureThreshold", 0));

        // The stored state (on) and threshold show again on the next entry.
        tapRow(list, 2);
        screen = AppTestSupport.top(activity).getView();
        assertTrue(((CheckBox) screen.findViewById(R.id.cbEnableNotification)).isChecked());
        assertEquals("41°C", text(screen, R.id.tvTemperature1));
        // Re-entering with notifications on keeps a single alarm, so opening the screen doesn't
        // schedule a duplicate.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    /**
     * Fresh process, startup prompts skipped, then the top screen's option button; the instanceof
     * check fails fast if the launch landed anywhere else.
     */
    private static MainActivity openSettings() {
        Context context = AppTestSupport.freshProcess();
        AppTestSupport.pastStartupPrompts(context);
        MainActivity activity = AppTestSupport.launch(AppTestSupport.launcherIntent(context)).get();
        settle();
        AppTestSupport.top(activity).getView().findViewById(R.id.img_option).performClick();
        settle();
        assertTrue(AppTestSupport.top(activity) instanceof SettingsFragment);
        return activity;
    }

    /**
     * Scrolls the row into view and lays it out first, since findViewHolderForAdapterPosition
     * returns null for rows not currently bound; that lets tests reach rows past the first
     * screenful, such as About us at 11.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
