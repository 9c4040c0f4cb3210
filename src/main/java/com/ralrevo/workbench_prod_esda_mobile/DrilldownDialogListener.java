package com.ralrevo.workbench_prod_esda_mobile;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.HashMap;

public class DrilldownDialogListener implements View.OnClickListener {
    public final JoblistActivity activity;

    public DrilldownDialogListener(JoblistActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        show();
    }

    /**
     * Shows one button per field named in ESDA.TMG.selfassignment.drilldown.fields, in that order.
     * A field's .requires names the field whose value filters its options, and .required marks it
     * as needing a value before the job is added. The layout holds buttons only, because the field
     * listeners and the positive button cast every child to Button.
     */
    public AlertDialog show() {
        LinearLayout layout = new LinearLayout(this.activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(25, 25, 25, 0);
        HashMap<Button, String> requiresMap = new HashMap<>();
        for (String name : S6Properties.getArray("ESDA.TMG.selfassignment.drilldown.fields")) {
            // A comma separated list keeps the space after each comma.
            String field = name.trim();
            if (field.isEmpty()) {
                continue;
            }
            String prefix = "ESDA.TMG.selfassignment.drilldown.field." + field;
            String requires = S6Properties.get(prefix + ".requires");
            Button button = new Button(this.activity, null, android.R.attr.buttonStyleSmall);
            button.setText(S6Properties.get(prefix + ".label"));
            button.setTag(R.string.field, field);
            button.setTag(R.string.required, Boolean.valueOf(S6Properties.getBoolean(prefix + ".required")));
            requiresMap.put(button, requires);
            button.setOnClickListener(new DrilldownFieldListener(this, field, requires, layout, button, requiresMap));
            layout.addView(button);
        }
        AlertDialog dialog = new AlertDialog.Builder(this.activity)
                .setTitle(this.activity.getString(R.string.assign_job))
                .setNegativeButton(this.activity.getString(R.string.cancel), null)
                .setPositiveButton(this.activity.getString(R.string.assign), null)
                .setView(layout)
                .show();
        // Set after show() so that a failed check keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DrilldownAssignListener(this, layout, dialog));
        return dialog;
    }
}
