// Stand-in for com.huawei.hmf.tasks.Task of Huawei HMS Core (not served here): the result of an ML kit
// analysis run on a thread of its own, handed to the listeners on the main looper, also to those added
// after it finished.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class Task<TResult> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    /** Runs the work on a new thread; its answer or its exception completes the task. */
    public static <T> Task<T> callInBackground(final Callable<T> work) {
        final Task<T> task = new Task<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    task.complete(work.call(), null);
                } catch (Exception e) {
                    task.complete(null, e);
                }
            }
        }, "ml-analyzer").start();
        return task;
    }

    private synchronized void complete(TResult value, Exception e) {
        result = value;
        exception = e;
        complete = true;
        for (OnSuccessListener<TResult> listener : successListeners) {
            deliver(listener);
        }
        for (OnFailureListener listener : failureListeners) {
            deliver(listener);
        }
    }

    public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        if (complete) {
            deliver(listener);
        } else {
            successListeners.add(listener);
        }
        return this;
    }

    public synchronized Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (complete) {
            deliver(listener);
        } else {
            failureListeners.add(listener);
        }
        return this;
    }

    private void deliver(final OnSuccessListener<TResult> listener) {
        if (exception != null) {
            return;
        }
        final TResult value = result;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(value);
            }
        });
    }

    private void deliver(final OnFailureListener listener) {
        if (exception == null) {
            return;
        }
        final Exception e = exception;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(e);
            }
        });
    }
}
