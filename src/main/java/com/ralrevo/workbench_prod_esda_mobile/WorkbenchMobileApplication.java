package com.ralrevo.workbench_prod_esda_mobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps the activity that is currently resumed, so code without an activity of its own (e.g.
 * RefreshToken) can show a dialog in front of the user.
 */
public class WorkbenchMobileApplication extends Application {

    private Activity mCurrentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                mCurrentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                clear(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                clear(activity);
            }
        });
    }

    /**
     * Null while no activity is resumed.
     */
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    private void clear(Activity activity) {
        // Another activity may already have resumed; only the one leaving is cleared.
        if (mCurrentActivity == activity) {
            mCurrentActivity = null;
        }
    }
}
