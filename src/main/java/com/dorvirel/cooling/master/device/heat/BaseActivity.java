/*
 * Lays an invisible clickable view over the whole window and keeps the latest launch intent.
 * setScreenBlockViewEnable shows that view to absorb touches meant for the content below and hides
 * it to let them through. getIntentBase returns the intent from onCreate, or the one from the last
 * onNewIntent.
 */
package com.dorvirel.cooling.master.device.heat;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

public class BaseActivity extends AppCompatActivity {

    private View screenBlockView;
    private Intent intent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addScreenBlockView();

        intent = getIntent();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    private void addScreenBlockView() {
        // The view is appended as the last child of the decor view and sized to the display. While
        // visible it sits above the content and, being clickable, consumes taps.
        ViewGroup viewTree = (ViewGroup)getActivity().getWindow().getDecorView();
        screenBlockView = new View(getActivity());
        screenBlockView.setClickable(true);
        screenBlockView.setVisibility(View.INVISIBLE);
        viewTree.addView(screenBlockView, new ViewGroup.LayoutParams(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight()));
    }

    public void setScreenBlockViewEnable(boolean enable) {
        if(enable)
            screenBlockView.setVisibility(View.VISIBLE);
        else
            screenBlockView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that getIntentBase returns the newest intent.
        this.intent = intent;
    }

    public Intent getIntentBase() {
        return intent;
    }

    public BaseActivity getActivity(){
        return this;
    }
}
