// Stand-in for com.google.android.play.core.tasks.Task (Play Core 1.x): an asynchronous result.
package com.google.android.play.core.tasks;

public abstract class Task<ResultT> {
    public abstract Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener);
}
