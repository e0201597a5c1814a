/*
 * Launches a fresh install once through the launcher intent, checks that the activity runs with
 * the power plan fragment present and the tutorial on top, and prints the top fragment's name
 * followed by its visible texts to standard output.
 */
package com.dorvirel.cooling.master.device.heat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does (CM, then the launcher intent) with no active network, and
 * prints the screen on top: the README's start command runs this test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallPassesTheGateAndShowsPowerPlanWithTutorialOnTop() {
        Context context = AppTestSupport.freshProcess();
        MainActivity activity = AppTestSupport.launch(AppTestSupport.launcherIntent(context)).get();

        assertFalse(activity.isFinishing());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(PowerPlanFragment.class.getName()));
        Fragment top = AppTestSupport.top(activity);
        assertTrue(top instanceof TutorialFragment);
        StringBuilder screen = new StringBuilder("Top screen: " + top.getClass().getSimpleName());
        texts(top.getView(), screen);
        System.out.println(screen);
    }

    /**
     * Walks the view tree depth first and appends each non-empty TextView text on its own indented
     * line. A view that is null, not shown, or has no visible area on screen is skipped together
     * with its whole subtree, so hidden pages and off-screen views add nothing.
     */
    private static void texts(View view, StringBuilder out) {
        if (view == null || !view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
