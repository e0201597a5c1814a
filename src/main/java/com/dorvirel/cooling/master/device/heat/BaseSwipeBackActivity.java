/*
 * Repeats BaseActivity's overlay and intent handling with its own private fields of the same
 * names. super.onCreate adds the base overlay first, and this class then adds a second one above
 * it. The overridden setScreenBlockViewEnable and getIntentBase act only on this class's view and
 * intent.
 */
package com.dorvirel.cooling.master.device.heat;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

public class BaseSwipeBackActivity extends BaseActivity {
    /**
     * Separate from BaseActivity's private field of the same name; the base view stays invisible
     * because only this one is toggled here.
     */
    private View screenBlockView;
    private Intent intent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addScreenBlockView();

        intent = getIntent();

    }

    private void addScreenBlockView() {
        ViewGroup viewTree = (ViewGroup)getActivity().getWindow().getDecorView();
        screenBlockView = new View(getActivity());
        screenBlockView.setClickable(true);
        screenBlockView.setVisibility(View.INVISIBLE);
        viewTree.addView(screenBlockView, new ViewGroup.LayoutParams(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight()));
    }

    @Override
    public void setScreenBlockViewEnable(boolean enable) {
        if(enable)
            screenBlockView.setVisibility(View.VISIBLE);
        else
            screenBlockView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // super also stores the intent in BaseActivity's own field, so both copies stay current.
        super.onNewIntent(intent);
        this.intent = intent;
    }

    @Override
    public Intent getIntentBase() {
        return intent;
    }

    @Override
    public BaseSwipeBackActivity getActivity(){
        return this;
    }
}
