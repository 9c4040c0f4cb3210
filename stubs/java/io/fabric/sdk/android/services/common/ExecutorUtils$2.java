// Stand-in for io.fabric.sdk.android.services.common.ExecutorUtils$2 (Fabric): the shutdown hook of
// ExecutorUtils.addDelayedShutdownHook. It shuts the service down, waits up to the timeout, and then
// stops whatever still runs.
package io.fabric.sdk.android.services.common;

import android.util.Log;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This hook runs at its thread's own priority and logs straight to Log.d; the real hook lowers its
 * thread to background priority and logs through Fabric's logger.
 */
public final class ExecutorUtils$2 implements Runnable {
    private final String serviceName;
    private final ExecutorService service;
    private final long terminationTimeout;
    private final TimeUnit timeUnit;

    public ExecutorUtils$2(String serviceName, ExecutorService service, long terminationTimeout, TimeUnit timeUnit) {
        this.serviceName = serviceName;
        this.service = service;
        this.terminationTimeout = terminationTimeout;
        this.timeUnit = timeUnit;
    }

    @Override
    public void run() {
        try {
            Log.d("Fabric", "Executing shutdown hook for " + serviceName);
            service.shutdown();
            if (!service.awaitTermination(terminationTimeout, timeUnit)) {
                Log.d("Fabric", serviceName + " did not shut down in the allocated time. Requesting immediate shutdown.");
                service.shutdownNow();
            }
        } catch (InterruptedException e) {
            Log.d("Fabric", String.format(Locale.US,
                    "Interrupted while waiting for %s to shut down. Requesting immediate shutdown.", serviceName));
            service.shutdownNow();
        }
    }
}
