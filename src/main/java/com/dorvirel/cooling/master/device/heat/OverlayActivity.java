/*
 * Activity base that lays a clickable view, hidden at start, over the whole decor view.
 * setOverlayVisible shows it to catch touches meant for the content beneath, or hides it again.
 * The latest launching intent is kept in a field.
 */
package com.dorvirel.cooling.master.device.heat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

public class OverlayActivity extends AppCompatActivity {

    private View overlay;
    private Intent intent;

    public void setOverlayVisible(boolean visible) {
        if (visible) {
            this.overlay.setVisibility(View.VISIBLE);
        } else {
            this.overlay.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        this.overlay = new View(this);
        // Being clickable, the view consumes taps while it is visible.
        this.overlay.setClickable(true);
        this.overlay.setVisibility(View.INVISIBLE);
        // Sized to the display's width and height as read at creation.
        decorView.addView(this.overlay, new ViewGroup.LayoutParams(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight()));
        this.intent = getIntent();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Keeps the newest intent instead of the one that first created the activity.
        this.intent = newIntent;
    }
}
