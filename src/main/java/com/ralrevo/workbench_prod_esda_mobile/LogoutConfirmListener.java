/*
 * Runs the logout after the user confirms it: it starts the logout task with the current username,
 * clears the username, opens the login screen, closes the dialog and finishes the job list.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.ralrevo.workbench_prod_esda_mobile.authentication.Logout;

public class LogoutConfirmListener implements View.OnClickListener {
    public final LogoutButtonListener logoutListener;
    public final AlertDialog dialog;

    public LogoutConfirmListener(LogoutButtonListener logoutListener, AlertDialog dialog) {
        this.logoutListener = logoutListener;
        this.dialog = dialog;
    }

    public void onClick(View view) {
        new Logout(this.logoutListener.activity, this.logoutListener.activity.username, "TMG").execute();
        this.logoutListener.activity.username = null;
        this.logoutListener.activity.startActivity(new Intent(this.logoutListener.activity, LoginActivity.class));
        // Dismissing here is needed because this listener replaces the positive button's default
        // dismiss.
        this.dialog.dismiss();
        this.logoutListener.activity.finish();
    }
}
