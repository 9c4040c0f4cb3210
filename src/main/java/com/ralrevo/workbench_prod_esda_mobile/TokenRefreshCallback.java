package com.ralrevo.workbench_prod_esda_mobile;

import android.content.Context;

/**
 * Receives RefreshToken's result for a request that got a 401: Boolean.TRUE (new tokens) goes on
 * as success(), which sends the request again; false (rejected) and null (offline) as failure().
 */
public class TokenRefreshCallback extends Callback {
    public final Context context;
    public final Callback callback;

    public TokenRefreshCallback(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void success(Object result) {
        if (Boolean.TRUE.equals(result)) {
            this.callback.success();
        } else {
            this.callback.failure();
        }
    }
}
