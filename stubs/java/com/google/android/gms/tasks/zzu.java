// Stand-in for com.google.android.gms.tasks.zzu (play-services-tasks): the Task implementation.
// zzz tells whether the task was canceled. Listeners added before completion run when it completes.
// Only setResult completes a task here, so none fails.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class zzu<TResult> extends Task<TResult> {
    private final Object lock = new Object();
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    public volatile boolean zzz;
    private TResult result;

    public void setResult(TResult result) {
        List<Runnable> listeners;
        synchronized (lock) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            this.result = result;
            listeners = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    @Override
    public boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    @Override
    public boolean isSuccessful() {
        synchronized (lock) {
            return complete && !zzz;
        }
    }

    @Override
    public TResult getResult() {
        synchronized (lock) {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (zzz) {
                // A canceled task gives IllegalStateException here; the real task throws
                // CancellationException.
                throw new IllegalStateException("Task is already canceled.");
            }
            return result;
        }
    }

    @Override
    public Exception getException() {
        // Always null here, since no task fails in this stub; the real task returns the exception
        // it failed with.
        return null;
    }

    @Override
    public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        return whenComplete(executor, () -> {
            if (isSuccessful()) {
                listener.onSuccess(getResult());
            }
        });
    }

    @Override
    public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return whenComplete(executor, () -> {
            if (!isSuccessful() && !zzz) {
                listener.onFailure(getException());
            }
        });
    }

    @Override
    public Task<TResult> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
        return whenComplete(executor, () -> {
            if (zzz) {
                listener.onCanceled();
            }
        });
    }

    private Task<TResult> whenComplete(Executor executor, Runnable listener) {
        synchronized (lock) {
            if (!complete) {
                pending.add(() -> executor.execute(listener));
                return this;
            }
        }
        executor.execute(listener);
        return this;
    }
}
