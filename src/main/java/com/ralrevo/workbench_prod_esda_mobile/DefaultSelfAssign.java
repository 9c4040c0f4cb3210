package com.ralrevo.workbench_prod_esda_mobile;

public class DefaultSelfAssign extends SelfAssign {
    /**
     * Passes only the activity and the type to the parent constructor.
     */
    public DefaultSelfAssign(JoblistActivity outer, JoblistActivity activity, String type) {
        super(activity, type);
    }
}
