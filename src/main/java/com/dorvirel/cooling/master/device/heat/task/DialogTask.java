/*
 * Base AsyncTask that ties a job to an optional dialog. It holds the context, dialog, close
 * listener and delegate only through weak references, so the task does not keep them alive.
 * Setters return the task for chaining and must run before execute, because onPreExecute wires the
 * dialog's dismiss and cancel events to a closure that cancels the task and notifies the listener
 * once. On normal completion the dismiss listener is removed before the dialog closes; on
 * cancellation the dialog is closed directly. Each getter returns null once its referent is
 * collected or was never set.
 */
package com.dorvirel.cooling.master.device.heat.task;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.dorvirel.cooling.master.device.heat.listener.DialogCloseListener;

import java.lang.ref.WeakReference;

public abstract class DialogTask<Params, Progress, Result, Delegate> extends AsyncTask<Params, Progress, Result> {

    private WeakReference<Context> contextRef;

    private WeakReference<Dialog> dialogRef;

    private WeakReference<DialogCloseListener> listenerRef;

    /**
     * Set on the first close event, so the listener hears at most one close even if dismiss and
     * cancel both fire.
     */
    private boolean closed;

    private WeakReference<Delegate> delegateRef;

    public DialogTask() {}

    public DialogTask(Context context) {
        this(context, (byte) 0);
    }

    private DialogTask(Context context, byte unused) {
        setContext(context);
        dismissDialog(null);
    }

    /**
     * Dismisses only while the dialog is showing and its owner activity exists and is not
     * finishing; a dialog with no owner activity is never dismissed here.
     */
    private void dismissDialog(Dialog dialog) {
        if (dialog != null && (dialog.isShowing()
                && dialog.getOwnerActivity() != null && !dialog.getOwnerActivity().isFinishing())) {
            getDialog().dismiss();
        }
    }

    public final Context getContext() {
        return this.contextRef != null ? this.contextRef.get() : null;
    }

    public final DialogTask setDelegate(Delegate delegate) {
        this.delegateRef = delegate == null ? null : new WeakReference(delegate);
        return this;
    }

    public final void setContext(Context context) {
        // Unlike the other setters, this wraps even a null context, which getContext then reports
        // as null.
        this.contextRef = new WeakReference(context);
    }

    public final DialogTask setDialog(Dialog dialog) {
        this.dialogRef = dialog == null ? null : new WeakReference(dialog);
        return this;
    }

    public final DialogTask setListener(DialogCloseListener listener) {
        this.listenerRef = listener == null ? null : new WeakReference(listener);
        return this;
    }

    public final Dialog getDialog() {
        return this.dialogRef == null ? null : this.dialogRef.get();
    }

    public final DialogCloseListener getListener() {
        return this.listenerRef == null ? null : this.listenerRef.get();
    }

    public final Delegate getDelegate() {
        return this.delegateRef == null ? null : this.delegateRef.get();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // The dismiss listener stays attached here, but isCancelled is already true, so the
        // closure ignores this dismiss.
        dismissDialog(getDialog());
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        // The dismiss listener is removed first, so finishing is not taken for the user closing
        // the dialog.
        if (getDialog() != null) {
            getDialog().setOnDismissListener(null);
        }
        dismissDialog(getDialog());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (getDialog() != null) {
            DialogCloseListener closeListener = new DialogCloseListener() {
                @Override
                public final void onClose(int i) {
                    // Ignored once the task is cancelled, so closes that cancellation itself
                    // causes never reach the listener.
                    if (!isCancelled()) {
                        if (!closed && getListener() != null) {
                            getListener().onClose(i);
                        }
                        closed = true;
                        // Cancelling with interruption interrupts the worker thread, which ends a
                        // sleeping CoolingTask wait early, and routes completion to onCancelled.
                        cancel(true);
                    }
                }
            };
            if (getDialog() != null) {
                getDialog().setOnDismissListener(closeListener);
                getDialog().setOnCancelListener(closeListener);
            }
        }
    }
}
