/*
 * Base AsyncTask that holds its context, progress dialog, delegate and dialog-close listener only
 * through weak references, so holding them here does not stop their collection; each getter
 * returns null once the referent is gone. If a dialog is set before execute, closing or cancelling
 * it cancels the task and forwards the close to the optional listener. The dialog is dismissed
 * when the task finishes or is cancelled. Subclasses that override onPreExecute, onPostExecute or
 * onCancelled must call the super method to keep this wiring.
 */
package com.dorvirel.cooling.master.device.heat.tasks;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Log;

import com.dorvirel.cooling.master.device.heat.util.OnDialogCloseListener;

import java.lang.ref.WeakReference;

public abstract class BaseAsyncTask<Params, Progress, Result, Delegate> extends AsyncTask<Params, Progress, Result> {
    private WeakReference<Context> context;
    private WeakReference<Dialog> progressDialog;
    private WeakReference<Delegate> delegate;
    private WeakReference<OnDialogCloseListener> onDialogCloseListener;
    /**
     * Set once the dialog's close has been forwarded to the listener; setProgressDialog clears it
     * again.
     */
    private boolean isDialogCanceled;

    /**
     * Leaves the context unset, so getContext returns null until setContext is called.
     */
    public BaseAsyncTask() {

    }

    public BaseAsyncTask(Context context) {
        this(context, null);
    }

    public BaseAsyncTask(Context context, Delegate delegate) {
        setContext(context);
        setDelegate(delegate);
    }

    public Context getContext() {
        if (context != null) {
            return context.get();
        }
        return null;
    }

    public void setContext(Context context) {
        this.context = new WeakReference<>(context);
    }

    @Nullable
    public Dialog getProgressDialog() {
        return progressDialog == null ? null : progressDialog.get();
    }

    /**
     * Returns this for chaining. It must be called before execute, because onPreExecute attaches
     * listeners only to a dialog that is already present.
     */
    public BaseAsyncTask setProgressDialog(@Nullable Dialog progressDialog) {
        this.progressDialog = (progressDialog == null ? null : new WeakReference<>(progressDialog));
        isDialogCanceled = false;
        return this;
    }

    @Nullable
    public OnDialogCloseListener getOnDialogCloseListener() {
        return onDialogCloseListener == null ? null : onDialogCloseListener.get();
    }

    public BaseAsyncTask setOnDialogCloseListener(@Nullable OnDialogCloseListener onDialogCloseListener) {
        this.onDialogCloseListener = (onDialogCloseListener == null ? null : new WeakReference<>(onDialogCloseListener));
        return this;
    }

    @Nullable
    public Delegate getDelegate() {
        return delegate == null ? null : delegate.get();
    }

    public BaseAsyncTask setDelegate(@Nullable Delegate delegate) {
        this.delegate = (delegate == null ? null : new WeakReference<>(delegate));
        return this;
    }

    /**
     * Cancels the task if it is running.
     */
    public void stop() {
        LogD(getClass().getSimpleName(), "onStopExecute: stopping");
        // A task that is pending or already finished is left as it is; cancel(true) also
        // interrupts the background thread.
        if (getStatus() == Status.RUNNING) {
            LogD(getClass().getSimpleName(), "onStopExecute: stop");
            cancel(true);
        }
    }

    protected void LogE(String tag, String message, Exception e) {
        Log.e(tag, message, e);
    }

    protected void LogD(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // The dismiss listener is still attached at this point, but it returns at once because the
        // task is already cancelled.
        dismissDialog(getProgressDialog());
    }

    private void dismissDialog(Dialog dialog) {
        // Dismisses only a showing dialog whose owner activity exists and is not finishing; a
        // dialog without an owner activity stays open.
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() != null && !dialog.getOwnerActivity().isFinishing()) {
            getProgressDialog().dismiss();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (getProgressDialog() != null) {
            OnDialogCloseListener listener = new OnDialogCloseListener() {
                @Override
                public void onClose(DialogInterface dialog, int which) {
                    // Dismissing the dialog after cancellation also fires this listener; the early
                    // return stops it from forwarding or cancelling a second time.
                    if (BaseAsyncTask.this.isCancelled()) {
                        return;
                    }
                    if (!isDialogCanceled && getOnDialogCloseListener() != null) {
                        getOnDialogCloseListener().onClose(getProgressDialog(), which);
                    }
                    isDialogCanceled = true;
                    BaseAsyncTask.this.cancel(true);
                }
            };

            if (getProgressDialog() != null) {
                getProgressDialog().setOnDismissListener(listener);
                getProgressDialog().setOnCancelListener(listener);
            }
        }

    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        // AsyncTask calls onPostExecute only for a task that was not cancelled. The dismiss
        // listener is removed first, so finishing is not taken for the user closing the dialog.
        if (getProgressDialog() != null) {
            getProgressDialog().setOnDismissListener(null);
        }
        dismissDialog(getProgressDialog());
    }

}
