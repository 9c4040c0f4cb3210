package com.ralrevo.workbench_prod_esda_mobile;

import android.view.View;
import android.widget.Toast;

public class AddJobButtonListener implements View.OnClickListener {
    public final JoblistActivity this$0;
    public final SelfAssign val$finalSelfAssign;

    public AddJobButtonListener(JoblistActivity this$0, SelfAssign selfAssign) {
        this.this$0 = this$0;
        this.val$finalSelfAssign = selfAssign;
    }

    /**
     * The dialog opens only while connected; offline, a short toast (length 0) is shown instead.
     */
    public void onClick(View v) {
        if (S6Network.isConnected(this.this$0)) {
            this.val$finalSelfAssign.show();
        } else {
            Toast.makeText(this.this$0, R.string.assignment_network_required, 0).show();
        }
    }
}
