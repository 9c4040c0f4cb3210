/*
 * A SelfAssign that adds nothing of its own: it only passes the activity and type on to its
 * parent.
 */
package com.ralrevo.workbench_prod_esda_mobile;

public class DefaultSelfAssign extends SelfAssign {
    public DefaultSelfAssign(JoblistActivity activity, String type) {
        super(activity, type);
    }
}
