/*
 * Reacts to the outcome of an accept-job request for one job: a failure shows an error dialog over
 * the job list, and a success marks the job active and reloads the list from the server.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.app.AlertDialog;

public class AcceptJobCallback extends Callback {
    public final JoblistActivity activity;
    public final Job job;

    public AcceptJobCallback(JoblistActivity activity, Job job) {
        this.activity = activity;
        this.job = job;
    }

    public void failure() {
        new AlertDialog.Builder(this.activity).setTitle(R.string.could_not_accept_job).setMessage(R.string.error_contacting_server).setPositiveButton(R.string.ok, null).show();
    }

    public void success() {
        this.activity.setJobStatus(this.job, "active", false);
        this.activity.new LoadJobList(this.activity.username, false).execute();
    }
}
