/*
 * A progress dialog the user cannot dismiss: the constructor disables back-button and
 * outside-touch cancelling, and the overridden setters throw, so no later call can re-enable
 * either.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.app.ProgressDialog;
import android.content.Context;

public class SimpleProgressDialog extends ProgressDialog
{
    public SimpleProgressDialog(final Context context, final String message) {
        super(context);
        // These calls go through super because the overrides below throw.
        super.setCancelable(false);
        super.setCanceledOnTouchOutside(false);
        this.setMessage(message);
        // A null format hides the numeric progress count.
        this.setProgressNumberFormat(null);
    }
    
    @Override
    public void setCancelable(final boolean cancelable) {
        throw new UnsupportedOperationException("setCancelable");
    }
    
    @Override
    public void setCanceledOnTouchOutside(final boolean cancel) {
        throw new UnsupportedOperationException("setCanceledOnTouchOutside");
    }
}
