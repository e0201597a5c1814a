/*
 * Sends real broadcasts and phone-state changes into a freshly reset app process and judges each
 * handler only by what it leaves behind: alarms in the shadow alarm manager, messages under a log
 * tag, or whether an activity is finishing. Background tasks are forced to run inline, and idle()
 * drains the main looper after every broadcast, so receivers and task results land before the
 * assertions read them. The boot test depends on order: the preference is flipped only after two
 * boots and one fired alarm, so the last boot alone must cancel.
 */
package com.dorvirel.cooling.master.device.heat;

import static com.dorvirel.cooling.master.device.heat.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

/**
 * The boot / first-run / alarm receiver, the idle-mode receiver CM registers, and the
 * call-state listener of Main2Activity.
 */
@RunWith(RobolectricTestRunner.class)
public class HandlersTest {

    @Test
    public void bootSchedulesTheNotificationAlarmOnceAndCancelsItWhenNotificationsAreOff() {
        Context context = AppTestSupport.freshProcess();
        // Runs each AsyncTask body on the calling thread, so the receiver's task is finished by
        // the time idle() returns instead of racing the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        NotificationAlarmChecker checker = new NotificationAlarmChecker(context);

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(checker.isAlarmScheduled());
        // Remembered so the check after the second boot proves the alarm kept its trigger time
        // rather than being scheduled again.
        long firstAt = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(firstAt, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // The alarm's own broadcast reaches the task, which leaves the alarm as it is.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        List<ShadowLog.LogItem> taskLogs = ShadowLog.getLogsForTag("NotificationTask");
        // Earlier boots logged under the same tag, so only the last entry belongs to the fired
        // alarm.
        assertEquals("notifications enabled", taskLogs.get(taskLogs.size() - 1).msg);
        assertEquals(1, alarms.getScheduledAlarms().size());

        // commit() writes synchronously, so the next boot's task already reads notifications as
        // off.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isNotificationEnable", false).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertFalse(checker.isAlarmScheduled());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void idleModeBroadcastReachesTheReceiverCmRegisters() {
        Context context = AppTestSupport.freshProcess();
        context.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        idle();
        assertEquals("idle mode started", ShadowLog.getLogsForTag("IdleModeBr").get(0).msg);
    }

    @Test
    public void ringingCallClosesTheUsageAccessHintAndAnIdleStateDoesNot() {
        Main2Activity hint = Robolectric.buildActivity(Main2Activity.class).setup().get();
        TelephonyManager telephony = (TelephonyManager) hint.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(hint.isFinishing());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(hint.isFinishing());
    }
}
