package com.ralrevo.workbench_prod_esda_mobile;

import android.app.AlertDialog;

public class AcceptJobCallback extends Callback {
    public final JoblistActivity this$0;
    public final Job val$job;

    public AcceptJobCallback(JoblistActivity joblistActivity, Job job) {
        this.this$0 = joblistActivity;
        this.val$job = job;
    }

    /**
     * An error dialog is the only thing that happens here; the job's status is left unchanged.
     */
    public void failure() {
        new AlertDialog.Builder(this.this$0).setTitle(R.string.could_not_accept_job).setMessage(R.string.error_contacting_server).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * The job is marked active first, and then the list is reloaded so it shows the new status.
     */
    public void success() {
        this.this$0.setJobStatus(this.val$job, "active", false);
        this.this$0.new LoadJobList(this.this$0.username, false).execute();
    }
}
