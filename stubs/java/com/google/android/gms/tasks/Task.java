// Stand-in for com.google.android.gms.tasks.Task (play-services-tasks): an asynchronous result.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public abstract class Task<TResult> {
    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    public abstract Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener);

    /**
     * Abstract in this stub, so every subclass must implement it; the real Task gives it a body
     * that throws UnsupportedOperationException.
     */
    public abstract Task<TResult> addOnCanceledListener(Executor executor, OnCanceledListener listener);
}
