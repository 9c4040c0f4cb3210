/*
 * Logs the user out from the job list. When esda.logoff.check is enabled it first asks for
 * confirmation, and LogoutConfirmListener then performs the same steps as the direct path.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.ralrevo.workbench_prod_esda_mobile.authentication.Logout;

public class LogoutButtonListener implements View.OnClickListener {
    public final JoblistActivity activity;

    public LogoutButtonListener(JoblistActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        if (S6Properties.getBoolean("esda.logoff.check", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle(this.activity.getString(R.string.confirm_logout));
            // The positive button can only be fetched after show(), which is why its listener is
            // attached afterwards.
            AlertDialog dialog = builder.setNegativeButton(this.activity.getString(R.string.cancel), null).setPositiveButton(this.activity.getString(R.string.ok), null).show();
            // Only the OK button logs out; Cancel keeps its default dismiss.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new LogoutConfirmListener(this, dialog));
            return;
        }
        // The logout task is given the username before the field is cleared.
        new Logout(this.activity, this.activity.username, "TMG").execute();
        this.activity.username = null;
        this.activity.startActivity(new Intent(this.activity, LoginActivity.class));
        this.activity.finish();
    }
}
