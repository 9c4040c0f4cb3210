package com.ralrevo.workbench_prod_esda_mobile;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.HashMap;

public class DrilldownFieldListener implements View.OnClickListener {
    public final DrilldownDialogListener this$1;
    public final String val$field;
    public final String val$requires;
    public final LinearLayout val$layout;
    public final Button val$button;
    public final HashMap val$requiresMap;

    public DrilldownFieldListener(DrilldownDialogListener joblistActivity$6, String str, String str2, LinearLayout linearLayout, Button button, HashMap hashMap) {
        this.this$1 = joblistActivity$6;
        this.val$field = str;
        this.val$requires = str2;
        this.val$layout = linearLayout;
        this.val$button = button;
        this.val$requiresMap = hashMap;
    }

    /**
     * Lists the distinct values of this field. When the field depends on another, the list is
     * filtered by that field's current text.
     */
    public void onClick(View view) {
        String query = "SELECT distinct ";
        query = query + this.val$field + " FROM recloserseeddata";
        String[] selectionArgs = null;
        if (this.val$requires != null) {
            String value = null;
            query = query + " WHERE ";
            query = query + this.val$requires + " = ?";
            int i = 0;
            // Takes the text of the first child whose field tag equals the required field.
            while (i < this.val$layout.getChildCount()) {
                Button b = (Button) this.val$layout.getChildAt(i);
                if (b.getText() != null) {
                    value = b.getText().toString();
                } else {
                    value = null;
                }
                if (this.val$requires.equals(b.getTag(R.string.field))) {
                    break;
                }
                i++;
            }
            selectionArgs = new String[]{value};
        }
        Cursor cursor = ClientDbHelper.getDatabase(this.this$1.this$0, MainActivity.CUST + ".db").rawQuery(query, selectionArgs);
        // The array is sized from the row count, so with no rows it stays empty and the picker has
        // no items.
        String[] values = new String[cursor.getCount()];
        if (cursor.moveToFirst()) {
            int i = 0;
            while (true) {
                int i2 = i + 1;
                values[i] = cursor.getString(cursor.getColumnIndex(this.val$field));
                if (!cursor.moveToNext()) {
                    break;
                }
                i = i2;
            }
        }
        cursor.close();
        // With exactly one option the button fills itself and is no longer required, whether the
        // click came from the user or from code.
        if (values.length == 1) {
            this.val$button.setText(values[0]);
            this.val$button.setError(null);
            this.val$button.setTag(R.string.required, null);
        }
        // Only a user click opens the picker. A programmatic click stops here and clears its flag,
        // so the next user tap shows the dialog.
        if (this.val$button.getTag(R.string.programmatic) == null || !((Boolean) this.val$button.getTag(R.string.programmatic)).booleanValue()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.this$1.this$0);
            builder.setTitle(this.this$1.this$0.getString(R.string.select_one));
            builder.setItems(values, new DrilldownValueListener(this, view, values));
            builder.show();
            return;
        }
        this.val$button.setTag(R.string.programmatic, null);
    }
}
