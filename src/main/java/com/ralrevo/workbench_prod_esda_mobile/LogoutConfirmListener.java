package com.ralrevo.workbench_prod_esda_mobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.ralrevo.workbench_prod_esda_mobile.authentication.Logout;

public class LogoutConfirmListener implements View.OnClickListener {
    public final LogoutButtonListener this$1;
    public final AlertDialog val$dialog;

    public LogoutConfirmListener(LogoutButtonListener joblistActivity$3, AlertDialog alertDialog) {
        this.this$1 = joblistActivity$3;
        this.val$dialog = alertDialog;
    }

    /**
     * Logout gets the username before the field is cleared. LoginActivity starts before this
     * activity finishes.
     */
    public void onClick(View view) {
        new Logout(this.this$1.this$0, this.this$1.this$0.username, "TMG").execute();
        this.this$1.this$0.username = null;
        this.this$1.this$0.startActivity(new Intent(this.this$1.this$0, LoginActivity.class));
        // A listener set directly on the button stops the automatic dismiss, so the dialog is
        // closed here.
        this.val$dialog.dismiss();
        this.this$1.this$0.finish();
    }
}
