/*
 * Sends the user's newly selected status to the server. Picking any spinner entry but the first
 * shows the given dialog titled with the status and posts the username, status and a UTC timestamp
 * to the user status URL.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.common.util.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

public class UserStatusListener implements AdapterView.OnItemSelectedListener {
    public final JoblistActivity activity;
    public final AlertDialog.Builder dialog;

    public UserStatusListener(JoblistActivity activity, AlertDialog.Builder dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is never sent, so the first entry works as a no-op choice.
        if (position > 0) {
            String status = parent.getItemAtPosition(position).toString();
            this.dialog.setTitle(status).show();
            Map<String, String> params = new HashMap<>();
            params.put("username", this.activity.username);
            params.put("status", status);
            params.put("timestamp", CollectionUtils.utcTimeStamp());
            new Request.POST(this.activity, S6URL.setUserStatus(), params, true).execute();
        }
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
