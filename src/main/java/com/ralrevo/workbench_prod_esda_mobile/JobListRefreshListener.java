/*
 * Handles swipe-to-refresh on the job list. With drilldown self-assignment enabled it reloads jobs
 * from the local database; otherwise it fetches them from the server. Nothing happens while
 * username is null.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.support.v4.widget.SwipeRefreshLayout;

public class JobListRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final JoblistActivity activity;

    public JobListRefreshListener(JoblistActivity activity) {
        this.activity = activity;
    }

    public void onRefresh() {
        if (this.activity.username != null) {
            if (S6Properties.getBoolean("ESDA.TMG.selfassignment.drilldown", false)) {
                this.activity.loadJobsFromDB();
            } else {
                this.activity.new LoadJobList(this.activity.username, false).execute();
            }
        }
    }
}
