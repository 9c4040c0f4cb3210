package com.ralrevo.workbench_prod_esda_mobile;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DrilldownValueListener implements DialogInterface.OnClickListener {
    public final DrilldownFieldListener this$2;
    public final View val$view;
    public final String[] val$values;

    public DrilldownValueListener(DrilldownFieldListener joblistActivity$6$1, View view, String[] strArr) {
        this.this$2 = joblistActivity$6$1;
        this.val$view = view;
        this.val$values = strArr;
    }

    /**
     * Choosing the value the button already shows does nothing, so dependent buttons keep their
     * values.
     */
    public void onClick(DialogInterface dialog, int which) {
        if (!((Button) this.val$view).getText().equals(this.val$values[which])) {
            ((Button) this.val$view).setText(this.val$values[which]);
            ((Button) this.val$view).setError(null);
            // Clearing the required tag lets the submit step treat this field as filled.
            this.val$view.setTag(R.string.required, null);
            this.this$2.this$1.this$0.clearDrilldowns(this.this$2.val$field, this.this$2.val$requiresMap);
            String selectedField = this.this$2.val$field;
            Map<Button, String> requiresMap = this.this$2.val$requiresMap;
            List<Button> newButtons = new ArrayList<>();
            // Collects the buttons whose required field is this field, and also matches null with
            // null.
            for (Button button : requiresMap.keySet()) {
                if (selectedField == null && requiresMap.get(button) == null) {
                    newButtons.add(button);
                } else if (requiresMap.get(button) != null && requiresMap.get(button).equals(selectedField)) {
                    newButtons.add(button);
                }
            }
            for (Button newButton : newButtons) {
                // Marks each dependent button as programmatic, so its click refreshes its options
                // without opening a picker. A single option is filled in automatically.
                newButton.setTag(R.string.programmatic, Boolean.valueOf(true));
                newButton.callOnClick();
            }
        }
    }
}
