/*
 * Click handler that gates self-assignment on network access. Each tap checks connectivity again,
 * then either hands off to the supplied SelfAssign or tells the user why nothing opened.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.view.View;
import android.widget.Toast;

public class AddJobButtonListener implements View.OnClickListener {
    public final JoblistActivity activity;
    public final SelfAssign selfAssign;

    public AddJobButtonListener(JoblistActivity activity, SelfAssign selfAssign) {
        this.activity = activity;
        this.selfAssign = selfAssign;
    }

    /**
     * The dialog opens only while connected; offline, a short toast is shown instead.
     */
    public void onClick(View v) {
        if (S6Network.isConnected(this.activity)) {
            // Which dialog appears depends on the SelfAssign passed to the constructor.
            this.selfAssign.show();
        } else {
            Toast.makeText(this.activity, R.string.assignment_network_required, Toast.LENGTH_SHORT).show();
        }
    }
}
