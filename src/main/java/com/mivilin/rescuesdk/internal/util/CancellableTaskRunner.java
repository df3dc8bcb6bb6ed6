/*
 * Three fields under the object's lock track a task, with running set during the long part,
 * finished set once it can no longer run, and cancelCallback set by the first cancel request. The
 * long part runs outside the lock, so requestCancel can be called meanwhile.
 */
package com.mivilin.rescuesdk.internal.util;

/**
 * Runs a task's long-running part, then its atomic part unless a cancel was requested meanwhile.
 * A cancel callback runs once nothing of the task runs any more.
 */
public class CancellableTaskRunner<T> implements Runnable {

    public interface Task<T> {
        T performLongRunningTask();

        void performAtomicTask(T result);
    }

    public interface CancelCallback {
        void onCancelFinished();
    }

    private final Task<T> task;
    private boolean running;
    private boolean finished;
    private CancelCallback cancelCallback;

    public CancellableTaskRunner(Task<T> task) {
        this.task = task;
    }

    @Override
    public void run() {
        synchronized (this) {
            // A runner runs at most once, and never after a cancel.
            if (finished || cancelCallback != null) {
                return;
            }
            running = true;
        }
        T result = task.performLongRunningTask();
        CancelCallback callback;
        synchronized (this) {
            running = false;
            finished = true;
            callback = cancelCallback;
            // The check and the atomic part share the lock, so a cancel cannot slip in between
            // them.
            if (callback == null) {
                task.performAtomicTask(result);
            }
        }
        if (callback != null) {
            callback.onCancelFinished();
        }
    }

    public void requestCancel(CancelCallback callback) {
        synchronized (this) {
            // A second cancel is ignored and its callback never runs.
            if (cancelCallback != null) {
                return;
            }
            cancelCallback = callback;
            // The running thread will call the callback after the long part ends.
            if (running) {
                return;
            }
            // Cancelled before starting, so a later run returns at once.
            finished = true;
        }
        callback.onCancelFinished();
    }
}
