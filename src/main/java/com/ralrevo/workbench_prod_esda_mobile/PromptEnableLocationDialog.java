package com.ralrevo.workbench_prod_esda_mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Asks the user to turn location on; the button opens the system location settings. Shown by
 * CollectionUtils.promptLocationEnabled through the framework's fragment manager.
 */
public class PromptEnableLocationDialog extends DialogFragment {

    public PromptEnableLocationDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.location_disabled_title)
                .setMessage(R.string.location_disabled_message)
                .setPositiveButton(R.string.location_settings, (dialog, which) ->
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .create();
    }
}
