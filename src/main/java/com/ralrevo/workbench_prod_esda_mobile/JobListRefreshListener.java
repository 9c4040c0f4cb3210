package com.ralrevo.workbench_prod_esda_mobile;

import android.support.v4.widget.SwipeRefreshLayout;

public class JobListRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final JoblistActivity this$0;

    public JobListRefreshListener(JoblistActivity joblistActivity) {
        this.this$0 = joblistActivity;
    }

    /**
     * Does nothing when no user is logged in. With the drilldown property on, the list is reloaded
     * from the local database instead of being fetched again.
     */
    public void onRefresh() {
        if (this.this$0.username != null) {
            if (S6Properties.getBoolean("ESDA.TMG.selfassignment.drilldown", false)) {
                this.this$0.loadJobsFromDB();
            } else {
                this.this$0.new LoadJobList(this.this$0.username, false).execute();
            }
        }
    }
}
