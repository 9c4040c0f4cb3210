// Stand-in for com.google.android.gms.tasks.Tasks$zza (play-services-tasks): the listener Tasks.await
// blocks on; zzaf opens once the task succeeds, fails or is canceled.
package com.google.android.gms.tasks;

import java.util.concurrent.CountDownLatch;

public final class Tasks$zza implements OnSuccessListener<Object>, OnFailureListener, OnCanceledListener {
    public final CountDownLatch zzaf = new CountDownLatch(1);

    // The real constructor takes a package-internal marker; callers pass null.
    public Tasks$zza(Object unused) {
    }

    @Override
    public void onSuccess(Object result) {
        zzaf.countDown();
    }

    @Override
    public void onFailure(Exception e) {
        zzaf.countDown();
    }

    @Override
    public void onCanceled() {
        zzaf.countDown();
    }
}
