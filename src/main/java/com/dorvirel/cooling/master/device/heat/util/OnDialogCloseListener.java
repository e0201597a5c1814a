/*
 * Turns a dialog's cancel and dismiss events into one onClose call that carries a reason code;
 * register an instance as both the cancel and the dismiss listener. A cancel sets a flag that
 * makes the next dismiss return without reporting. A cancelled dialog therefore reports CANCEL
 * once, and a plain close reports DISMISS.
 */
package com.dorvirel.cooling.master.device.heat.util;

import android.content.DialogInterface;
import android.util.Log;

public abstract class OnDialogCloseListener implements DialogInterface.OnDismissListener,
                                                          DialogInterface.OnCancelListener {

    private static final String TAG = OnDialogCloseListener.class.getSimpleName();

    public static final int DISMISS = 1;
    public static final int CANCEL = 2;

    private boolean isDialogCanceled;

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.d(TAG, "onCancel");
        isDialogCanceled = true;
        onClose(dialog, CANCEL);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // A cancel is followed by a dismiss; report only the cancel
        if (isDialogCanceled) {
            // Cleared so that a later plain dismiss of the same dialog is reported again.
            isDialogCanceled = false;
            return;
        }

        Log.d(TAG, "onDismiss");

        onClose(dialog, DISMISS);
    }

    public abstract void onClose(DialogInterface dialog, int reason);

}
