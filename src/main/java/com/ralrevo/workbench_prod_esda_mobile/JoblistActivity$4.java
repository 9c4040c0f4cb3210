package com.ralrevo.workbench_prod_esda_mobile;

public class JoblistActivity$4 extends SelfAssign {
    /**
     * Passes only the activity and the type to the parent constructor.
     */
    public JoblistActivity$4(JoblistActivity outer, JoblistActivity activity, String type) {
        super(activity, type);
    }
}
