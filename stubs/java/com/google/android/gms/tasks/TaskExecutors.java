// Stand-in for com.google.android.gms.tasks.TaskExecutors (play-services-tasks).
// zzw runs each listener at once on the thread that completes the task.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public final class TaskExecutors {
    public static final Executor zzw = Runnable::run;
}
