/*
 * Reaches each screen through the same taps a user makes and checks it through its views, the
 * ignore-list table and the intents the activity starts. Screens that scan installed apps do so in
 * a background AsyncTask behind a progress dialog, so waitForScan() settles the main looper and
 * polls until the latest dialog has closed before any row is read. Apps are faked through the
 * shadow package manager with a label and an icon that can be checked by identity. Rows are read
 * through the layout manager, so only rows currently laid out can be inspected, and tests scroll
 * first where a row may be off screen.
 */
package com.dorvirel.cooling.master.device.heat;

import static com.dorvirel.cooling.master.device.heat.AppTestSupport.tapRow;
import static com.dorvirel.cooling.master.device.heat.AppTestSupport.settle;
import static com.dorvirel.cooling.master.device.heat.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvirel.cooling.master.device.heat.data.tables.IgnoreListTable;
import com.dorvirel.cooling.master.device.heat.ui.fragments.CpuCoolerFinishFragment;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The ignore list, add-to-ignore-list, help, more, about and special thanks, each
 * opened the way a user opens it (Settings rows, the cooling screen's option button, read-more).
 */
@RunWith(RobolectricTestRunner.class)
public class IgnoreListHelpMoreAboutTest {

    /**
     * Positions in the settings list, which runs Animation, Sound, Notification, Ignore list,
     * Combined list, Temperature unit, Help, More apps, Rate us, Feedback, Special thanks, About
     * us.
     */
    private static final int ROW_IGNORE_LIST = 3, ROW_HELP = 6, ROW_SPECIAL_THANKS = 10, ROW_ABOUT = 11;

    @Test
    public void ignoreListShowsInstalledIgnoredAppsAndRemovesCheckedOnes() {
        Context context = AppTestSupport.freshProcess();
        Drawable bravoIcon = install(context, "com.example.bravo", "Bravo", 0);
        Drawable alphaIcon = install(context, "com.example.alpha", "Alpha", 0);
        install(context, "com.example.charlie", "Charlie", 0);
        IgnoreListTable table = CM.getDatabase(context).getIgnoreListTable();
        table.insertIgnoreApp("com.example.bravo");
        // An ignored package that isn't installed: it never appears as a row, and the scan drops
        // it from the table, as the assertions below show.
        table.insertIgnoreApp("com.example.gone");
        table.insertIgnoreApp("com.example.alpha");
        MainActivity activity = openSettingsRow(context, ROW_IGNORE_LIST);
        waitForScan();

        View screen = top(activity, IgnoreListFragment.class).getView();
        RecyclerView list = screen.findViewById(R.id.rv_application_list);
        assertEquals(Arrays.asList("Alpha", "Bravo"), titles(list));
        // assertSame ties each row's icon to the drawable registered for that package, so a row
        // can't show another app's icon.
        assertSame(alphaIcon, ((ImageView) row(list, 0).findViewById(R.id.img_icon)).getDrawable());
        assertSame(bravoIcon, ((ImageView) row(list, 1).findViewById(R.id.img_icon)).getDrawable());
        assertEquals(Arrays.asList("com.example.bravo", "com.example.alpha"), table.getIgnoredApps());

        // Two taps on the same row toggle its check off again; then both rows are checked and the
        // button removes every checked app.
        tapRow(list, 0);
        tapRow(list, 0);
        assertFalse(checked(list, 0));
        tapRow(list, 0);
        tapRow(list, 1);
        assertTrue(checked(list, 0) && checked(list, 1));
        screen.findViewById(R.id.btn_next).performClick();
        settle();

        // Removal clears the table and the adapter together, and the empty-state view replaces the
        // list.
        assertTrue(table.getIgnoredApps().isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void addToIgnoreListStoresCheckedAppsAndTheIgnoreListReloads() {
        Context context = AppTestSupport.freshProcess();
        install(context, "com.example.charlie", "Charlie", 0);
        install(context, "com.example.alpha", "Alpha", 0);
        install(context, "com.example.bravo", "Bravo", 0);
        // A system app and an already ignored app must both be left out of the add list, leaving
        // Bravo and Charlie.
        install(context, "com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
        IgnoreListTable table = CM.getDatabase(context).getIgnoreListTable();
        table.insertIgnoreApp("com.example.alpha");
        MainActivity activity = openSettingsRow(context, ROW_IGNORE_LIST);
        waitForScan();
        View ignoreScreen = top(activity, IgnoreListFragment.class).getView();

        ignoreScreen.findViewById(R.id.img_add).performClick();
        waitForScan();
        RecyclerView apps = top(activity, AddToIgnoreListFragment.class).getView().findViewById(R.id.rv_application_list);
        assertEquals(Arrays.asList("Bravo", "Charlie"), titles(apps));
        // Checks only the second row, Charlie, so the stored result shows that unchecked apps are
        // not added.
        tapRow(apps, 1);
        assertTrue(checked(apps, 1) && !checked(apps, 0));
        top(activity, AddToIgnoreListFragment.class).getView().findViewById(R.id.btn_next).performClick();
        waitForScan();

        top(activity, IgnoreListFragment.class);
        // The table gains Charlie after Alpha, and the ignore list view captured before the add
        // screen opened reloads to show both.
        assertEquals(Arrays.asList("com.example.alpha", "com.example.charlie"), table.getIgnoredApps());
        assertEquals(Arrays.asList("Alpha", "Charlie"), titles((RecyclerView) ignoreScreen.findViewById(R.id.rv_application_list)));

        // A second round offers only Bravo; checking it and leaving by back rather than the button
        // must store nothing.
        ignoreScreen.findViewById(R.id.img_add).performClick();
        waitForScan();
        apps = top(activity, AddToIgnoreListFragment.class).getView().findViewById(R.id.rv_application_list);
        assertEquals(Arrays.asList("Bravo"), titles(apps));
        tapRow(apps, 0);
        activity.onBackPressed();
        waitForScan();
        top(activity, IgnoreListFragment.class);
        assertEquals(Arrays.asList("com.example.alpha", "com.example.charlie"), table.getIgnoredApps());
    }

    @Test
    public void scansStillRunningWhenTheScreensAreRecreatedFinishAndCloseTheirDialogs() {
        Context context = AppTestSupport.freshProcess();
        install(context, "com.example.alpha", "Alpha", 0);
        List<Runnable> scans = new ArrayList<>();
        // Queues each AsyncTask body instead of running it, so both scans are still pending, with
        // their dialogs showing, when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        MainActivity activity = openSettingsRow(context, ROW_IGNORE_LIST);
        settle();
        // Captured now, since opening the add screen makes a newer dialog the latest.
        Dialog ignoreListScan = ShadowDialog.getLatestDialog();
        top(activity, IgnoreListFragment.class).getView().findViewById(R.id.img_add).performClick();
        settle();
        Dialog addScan = ShadowDialog.getLatestDialog();

        // Rotated while both scans wait: they finish after their screens were rebuilt.
        activity.recreate();
        settle();
        // Runs a copy of the queue, so a scan that queues more work while running doesn't change
        // the list being iterated.
        for (Runnable scan : new ArrayList<>(scans)) {
            scan.run();
        }
        settle();
        // Both dialogs belong to the destroyed screens, yet each must be dismissed once its scan
        // completes.
        assertFalse(ignoreListScan.isShowing() || addScan.isShowing());
    }

    @Test
    public void helpListsTheTipsWithAnEmptyAdSlotAndBackClosesIt() {
        Context context = AppTestSupport.freshProcess();
        MainActivity activity = openSettingsRow(context, ROW_HELP);

        View screen = top(activity, HelpFragment.class).getView();
        RecyclerView tips = screen.findViewById(R.id.rv_application_list);
        // Four tips and a fifth row that holds the ad slot; the first row starts at the top, so
        // the list opens unscrolled.
        assertEquals(5, tips.getAdapter().getItemCount());
        assertEquals(0, row(tips, 0).getTop());
        assertEquals(context.getString(R.string.help_tip_1_heading), text(row(tips, 0), R.id.tv_heading));
        assertEquals(context.getString(R.string.help_tip_1_content), text(row(tips, 0), R.id.tv_content));
        // row() only finds laid-out rows, so the list is scrolled to the end before rows 3 and 4
        // are read.
        tips.scrollToPosition(4);
        settle();
        assertEquals(context.getString(R.string.help_tip_4_heading), text(row(tips, 3), R.id.tv_heading));
        // The ad card exists but has no child views, so nothing was inflated into the slot.
        assertEquals(0, ((ViewGroup) row(tips, 4).findViewById(R.id.ad_card_view)).getChildCount());

        screen.findViewById(R.id.img_back).performClick();
        settle();
        top(activity, SettingsFragment.class);
    }

    @Test
    public void helpOpenedFromAFinishScreenTipIsScrolledToThatTip() {
        Context context = AppTestSupport.freshProcess();
        MainActivity activity = AppTestSupport.launch(autoCleanIntent(context)).get();
        // Waits for the auto-clean flow to reach its finish screen, which takes many looper steps
        // rather than one settle().
        waitFor(() -> AppTestSupport.top(activity) instanceof CpuCoolerFinishFragment, 10000);
        settle();
        RecyclerView finishTips = AppTestSupport.top(activity).getView().findViewById(R.id.rv_help_tips);
        finishTips.scrollToPosition(4);
        settle();
        // Position 4 of the finish list's tips opens help tip 4, which is row 3 in the help list.
        row(finishTips, 4).findViewById(R.id.btn_read_more).performClick();
        settle();

        RecyclerView tips = top(activity, HelpFragment.class).getView().findViewById(R.id.rv_application_list);
        View tip4 = row(tips, 3);
        assertEquals(context.getString(R.string.help_tip_4_heading), text(tip4, R.id.tv_heading));
        // Row 0 is scrolled above the top while tip 4 lies wholly inside the list, so help
        // scrolled to the chosen tip rather than just opening.
        assertTrue(row(tips, 0).getTop() < 0);
        assertTrue(tip4.getTop() >= 0 && tip4.getBottom() <= tips.getHeight());
    }

    @Test
    public void moreFromTheCoolingOptionButtonOpensSettingsSharesRatesMailsAndShowsTips() {
        Context context = AppTestSupport.freshProcess();
        // The cooling task is held back, as the user taps the option button while it still runs.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
        try {
            MainActivity activity = AppTestSupport.launch(autoCleanIntent(context)).get();
            settle();
            top(activity, CoolingFragment.class).getView().findViewById(R.id.img_option).performClick();
            settle();
            View screen = top(activity, MoreFragment.class).getView();

            screen.findViewById(R.id.tvShare).performClick();
            // Share goes through a chooser, so the started intent's EXTRA_INTENT holds the actual
            // send intent, with the store link as its text.
            Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=" + context.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
            screen.findViewById(R.id.tvRateUs).performClick();
            assertEquals("https://play.google.com/store/apps/details?id=" + context.getPackageName(),
                    shadowOf(activity).getNextStartedActivity().getDataString());
            screen.findViewById(R.id.tvFeedback).performClick();
            Intent mail = shadowOf(activity).getNextStartedActivity();
            assertEquals("message/rfc822", mail.getType());
            // Only the prefix is fixed; the rest of the subject, after the app name and a space,
            // is not pinned here.
            assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Feedback - " + context.getString(R.string.app_name) + " "));

            screen.findViewById(R.id.tvSettings).performClick();
            settle();
            top(activity, SettingsFragment.class);
            activity.onBackPressed();
            settle();

            // Back from Settings returns to the same More view captured above, whose first tips
            // row opens Help through its read-more button.
            View tip = row((RecyclerView) screen.findViewById(R.id.rvNativeAds), 0);
            assertEquals(context.getString(R.string.cooling_tips_heading), text(tip, R.id.tv_heading));
            tip.findViewById(R.id.btn_read_more).performClick();
            settle();
            // Help's back button returns to More and More's back returns to the cooling screen, so
            // each step pops exactly one screen.
            top(activity, HelpFragment.class).getView().findViewById(R.id.img_back).performClick();
            settle();

            top(activity, MoreFragment.class);
            screen.findViewById(R.id.img_back).performClick();
            settle();
            top(activity, CoolingFragment.class);
        } finally {
            // Restores the default executor so the swallowing executor doesn't leak into later
            // tests in this runner.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    @Test
    public void aboutOpensThePrivacyLinkFromRemoteConfigOrTheBuiltInOneAndThePageLink() throws Exception {
        Context context = AppTestSupport.freshProcess();
        MainActivity activity = openSettingsRow(context, ROW_ABOUT);
        View screen = top(activity, AboutFragment.class).getView();

        screen.findViewById(R.id.tvPrivacyPolicy).performClick();
        // Before any fetch, the built-in privacy link opens.
        assertEquals("http://developer.example/privacy-policy.html", shadowOf(activity).getNextStartedActivity().getDataString());
        File config = File.createTempFile("remoteconfig", ".json");
        // A remote config file whose privacy_policy_link overrides the built-in link, read through
        // the file named by the FILE_PROPERTY system property.
        Files.write(config.toPath(), "{\"privacy_policy_link\": \"https://example.org/privacy\"}".getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, config.getPath());
        try {
            FirebaseRemoteConfig remoteConfig = ((CM) activity.getApplication()).getRemoteConfig();
            // fetch(0) asks for fresh values with no cache age, and activateFetched() makes them
            // the values the app reads.
            remoteConfig.fetch(0);
            remoteConfig.activateFetched();
        } finally {
            // Clearing the property and deleting the file in finally keeps the override from
            // reaching other tests.
            System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
            config.delete();
        }
        screen.findViewById(R.id.tvPrivacyPolicy).performClick();
        // The click after activation opens the new link, so the link is looked up at click time
        // rather than when the screen was built.
        assertEquals("https://example.org/privacy", shadowOf(activity).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.img_facebook).performClick();
        assertEquals("https://www.facebook.com/developerpage", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.onBackPressed();
        settle();
        top(activity, SettingsFragment.class);
    }

    @Test
    public void specialThanksColoursOnlyTheNameAndBackClosesIt() {
        Context context = AppTestSupport.freshProcess();
        MainActivity activity = openSettingsRow(context, ROW_SPECIAL_THANKS);
        View screen = top(activity, SpecialThanksFragment.class).getView();

        Spanned thanks = (Spanned) ((TextView) screen.findViewById(R.id.tvThanksTo)).getText();
        String name = context.getString(R.string.niteesh_jangid);
        // The text is five resource strings joined by single spaces, and exactly one colour span
        // covers just the name, in the red thanks colour.
        assertEquals(context.getString(R.string.special_gratitude_to) + " " + name + " " + context.getString(R.string.for_)
                + " " + context.getString(R.string.hindi) + " " + context.getString(R.string.translation), thanks.toString());
        ForegroundColorSpan[] spans = thanks.getSpans(0, thanks.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(name, thanks.subSequence(thanks.getSpanStart(spans[0]), thanks.getSpanEnd(spans[0])).toString());
        assertEquals(context.getResources().getColor(R.color.red_special_thanks), spans[0].getForegroundColor());

        screen.findViewById(R.id.img_back).performClick();
        settle();
        top(activity, SettingsFragment.class);
    }

    /** Launcher -> power plan -> option button -> Settings, then a tap on the given row. */
    private static MainActivity openSettingsRow(Context context, int position) {
        // Skips the startup prompts so the launcher lands on the power plan screen, whose option
        // button opens Settings.
        AppTestSupport.pastStartupPrompts(context);
        MainActivity activity = AppTestSupport.launch(AppTestSupport.launcherIntent(context)).get();
        settle();
        top(activity, PowerPlanFragment.class).getView().findViewById(R.id.img_option).performClick();
        settle();
        tapRow((RecyclerView) top(activity, SettingsFragment.class).getView().findViewById(R.id.rv_application_list), position);
        return activity;
    }

    /** The temperature notification's tap intent with nothing to close. */
    private static Intent autoCleanIntent(Context context) {
        AppTestSupport.pastStartupPrompts(context);
        // The serial number comes from the stored preferences, so the intent carries the current
        // one; the temperature is set to 50.
        return AppTestSupport.launcherIntent(context).putExtra("auto_clean_running_apps", true)
                .putExtra("serial_number", AppPreferences.getInstance(context).getIntentSerialNumber())
                .putExtra("runningApps", "[]").putExtra("temperature", 50f);
    }

    private static Drawable install(Context context, String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(context.getPackageManager()).installPackage(info);
        // Each app gets its own ColorDrawable instance, returned so tests can check that a row
        // shows that exact object.
        Drawable icon = new ColorDrawable(label.hashCode());
        shadowOf(context.getPackageManager()).setApplicationIcon(packageName, icon);
        return icon;
    }

    private static View row(RecyclerView list, int position) {
        // findViewByPosition returns null for rows not laid out, so callers scroll first where a
        // row may be off screen.
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static boolean checked(RecyclerView list, int position) {
        return ((CheckBox) row(list, position).findViewById(R.id.chk_box)).isChecked();
    }


    /**
     * Reads the title of every adapter item, so it only works while the whole list fits on screen.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(text(row(list, i), R.id.tv_title));
        }
        return titles;
    }

    /**
     * Asserts the exact fragment class on top, not a subtype, and returns it cast, so a call also
     * serves as a check of which screen is showing.
     */
    private static <T extends Fragment> T top(MainActivity activity, Class<T> type) {
        Fragment top = AppTestSupport.top(activity);
        assertEquals(type, top.getClass());
        return type.cast(top);
    }


    /** Waits for the app scan behind the progress dialog (a background AsyncTask) to finish. */
    private static void waitForScan() {
        // The screen and its scan start once the transaction runs; the dialog is then the latest.
        settle();
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && !dialog.isShowing();
        }, 5000);
        settle();
    }

    private static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        // Polls until the condition holds: each round advances the main looper by 50 ms of virtual
        // time and sleeps 10 ms of real time for background threads, while the deadline is
        // measured on the wall clock.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
