/*
 * Applies a value picked in a drilldown field's dialog. When the value differs from the current
 * text, it sets the button, clears its required state, calls clearDrilldowns for the field and
 * re-runs the fields that depend on it.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DrilldownValueListener implements DialogInterface.OnClickListener {
    public final DrilldownFieldListener fieldListener;
    public final View view;
    public final String[] values;

    public DrilldownValueListener(DrilldownFieldListener fieldListener, View view, String[] values) {
        this.fieldListener = fieldListener;
        this.view = view;
        this.values = values;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Picking the value already shown does nothing, so dependent fields keep their choices.
        if (!((Button) this.view).getText().equals(this.values[which])) {
            ((Button) this.view).setText(this.values[which]);
            ((Button) this.view).setError(null);
            this.view.setTag(R.string.required, null);
            this.fieldListener.drilldownListener.activity.clearDrilldowns(this.fieldListener.field, this.fieldListener.requiresMap);
            String selectedField = this.fieldListener.field;
            Map<Button, String> requiresMap = this.fieldListener.requiresMap;
            List<Button> newButtons = new ArrayList<>();
            // A button depends on the selected field when its requires entry equals that field;
            // both being null also counts as a match.
            for (Button button : requiresMap.keySet()) {
                if (selectedField == null && requiresMap.get(button) == null) {
                    newButtons.add(button);
                } else if (requiresMap.get(button) != null && requiresMap.get(button).equals(selectedField)) {
                    newButtons.add(button);
                }
            }
            for (Button newButton : newButtons) {
                // The programmatic tag makes DrilldownFieldListener auto-fill a single value
                // without opening another dialog.
                newButton.setTag(R.string.programmatic, true);
                newButton.callOnClick();
            }
        }
    }
}
