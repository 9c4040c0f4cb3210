/*
 * Handles the confirm button of a reset-status dialog. It returns the spinner to its first entry,
 * closes the dialog, and posts the username with a UTC timestamp. Because cacheOnFailure is true,
 * a failed post stays in the request cache.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.content.DialogInterface;

import com.google.android.gms.common.util.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

public class ResetStatusListener implements DialogInterface.OnClickListener {
    public final JoblistActivity activity;
    public final CustomSpinner spinner;

    public ResetStatusListener(JoblistActivity activity, CustomSpinner spinner) {
        this.activity = activity;
        this.spinner = spinner;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Runs before the request, so the spinner resets even if the post later fails.
        this.spinner.setSelection(0);
        dialog.dismiss();
        Map<String, String> params = new HashMap<>();
        params.put("username", this.activity.username);
        params.put("timestamp", CollectionUtils.utcTimeStamp());
        // Only username and timestamp are sent here; no status value is included.
        new Request.POST(this.activity, S6URL.resetUserStatus(), params, true).execute();
    }
}
