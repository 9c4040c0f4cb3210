// Stand-in for io.fabric.sdk.android.services.common.ExecutorUtils$1 (Fabric): the thread factory of
// ExecutorUtils.getNamedThreadFactory. Threads are named prefix + counter and run at background priority.
package io.fabric.sdk.android.services.common;

import android.os.Process;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public final class ExecutorUtils$1 implements ThreadFactory {
    private final String threadNameTemplate;
    private final AtomicLong count;

    public ExecutorUtils$1(String threadNameTemplate, AtomicLong count) {
        this.threadNameTemplate = threadNameTemplate;
        this.count = count;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = Executors.defaultThreadFactory().newThread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            runnable.run();
        });
        thread.setName(threadNameTemplate + count.getAndIncrement());
        return thread;
    }
}
