package com.ralrevo.workbench_prod_esda_mobile;

import android.content.DialogInterface;

import com.google.android.gms.common.util.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

public class ResetStatusListener implements DialogInterface.OnClickListener {
    public final JoblistActivity this$0;
    public final CustomSpinner val$spinner;

    public ResetStatusListener(JoblistActivity joblistActivity, CustomSpinner customSpinner) {
        this.this$0 = joblistActivity;
        this.val$spinner = customSpinner;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.val$spinner.setSelection(0);
        dialog.dismiss();
        Map<String, String> params = new HashMap<>();
        params.put("username", this.this$0.username);
        params.put("timestamp", CollectionUtils.utcTimeStamp());
        // Only username and timestamp are sent here; no status value is included.
        new Request.POST(this.this$0, S6URL.resetUserStatus(), params, true).execute(new Void[0]);
    }
}
