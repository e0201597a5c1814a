/*
 * Adds a global-layout listener to a view when constructed, then passes the view and this object
 * to the callback on each layout pass until the listener removes itself. The listener removes
 * itself only when the unregister flag is set. The one-view-and-callback constructor sets that
 * flag to true, so its callback runs once. The flag is read again on every pass, so the callback
 * can change it through the object it receives.
 */
package com.dorvirel.cooling.master.device.heat.util;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Runs a callback after the view's layout passes. A weak reference keeps this listener from holding
 * the view alive; the listener holds the callback until it is removed.
 */
public class ObserveDrawAction {

    private WeakReference<View> viewWr;
    /**
     * Read on each layout pass before the callback runs, so a change made inside the callback only
     * takes effect on the following pass.
     */
    private boolean unRegister;

    public ObserveDrawAction(View view, final OnDraw onDraw) {
        this(view, true, onDraw);
    }

    public ObserveDrawAction(View view, boolean unregister, final OnDraw onDraw) {
        this.viewWr = new WeakReference<>(view);
        setUnRegister(unregister);

        // The view is used directly here, so it must be non-null; only later passes go through the
        // weak reference.
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        viewTreeObserver
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            boolean isCalculationDone;

                            @Override
                            public void onGlobalLayout() {
                                isCalculationDone = true;

                                // Becomes null once the view has been garbage-collected; the
                                // listener then neither removes itself nor runs the callback, and
                                // stays registered.
                                View view = viewWr.get();
                                if (view != null) {
                                    // The listener is removed before the callback, so setting the
                                    // flag to false inside the callback cannot keep the listener
                                    // for later passes.
                                    if(isUnRegister()) {
                                        unRegister(view);
                                    }
                                    if (onDraw != null) {
                                        onDraw.onDraw(view, ObserveDrawAction.this);
                                    }
                                }
                            }

                            private void unRegister(View view) {
                                // API 16 renamed the removal method; older levels only have
                                // removeGlobalOnLayoutListener.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }
                            }
                        });
    }

    public boolean isUnRegister() {
        return unRegister;
    }

    public void setUnRegister(boolean unRegister) {
        this.unRegister = unRegister;
    }

    public interface OnDraw {
        void onDraw(View view, ObserveDrawAction observeDrawAction);
    }
}
