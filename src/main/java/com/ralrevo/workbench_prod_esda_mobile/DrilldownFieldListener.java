/*
 * Fills one drilldown field button from the distinct values of its column in recloserseeddata,
 * narrowed by the value already chosen for the field it depends on. A single match is set on the
 * button directly. A picker dialog lists the matches unless the click was triggered
 * programmatically by DrilldownValueListener; in that case only the one-shot programmatic tag is
 * cleared.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.HashMap;

public class DrilldownFieldListener implements View.OnClickListener {
    public final DrilldownDialogListener drilldownListener;
    public final String field;
    public final String requires;
    public final LinearLayout layout;
    public final Button button;
    public final HashMap requiresMap;

    public DrilldownFieldListener(DrilldownDialogListener drilldownListener, String field, String requires, LinearLayout layout, Button button, HashMap requiresMap) {
        this.drilldownListener = drilldownListener;
        this.field = field;
        this.requires = requires;
        this.layout = layout;
        this.button = button;
        this.requiresMap = requiresMap;
    }

    public void onClick(View view) {
        String query = "SELECT distinct ";
        // field and requires are placed into the SQL text as column names; only the dependency's
        // value is bound as a parameter.
        query = query + this.field + " FROM recloserseeddata";
        String[] selectionArgs = null;
        if (this.requires != null) {
            String value = null;
            query = query + " WHERE ";
            query = query + this.requires + " = ?";
            int i = 0;
            // Scans the layout for the button whose field tag equals requires and takes its text
            // as the filter value.
            while (i < this.layout.getChildCount()) {
                Button b = (Button) this.layout.getChildAt(i);
                if (b.getText() != null) {
                    value = b.getText().toString();
                } else {
                    value = null;
                }
                if (this.requires.equals(b.getTag(R.string.field))) {
                    break;
                }
                i++;
            }
            selectionArgs = new String[]{value};
        }
        Cursor cursor = ClientDbHelper.getDatabase(this.drilldownListener.activity, MainActivity.CUST + ".db").rawQuery(query, selectionArgs);
        // The array is sized to the row count and filled in query order, so it stays empty when
        // nothing matches.
        String[] values = new String[cursor.getCount()];
        if (cursor.moveToFirst()) {
            int i = 0;
            while (true) {
                values[i] = cursor.getString(cursor.getColumnIndex(this.field));
                if (!cursor.moveToNext()) {
                    break;
                }
                i++;
            }
        }
        cursor.close();
        // With exactly one value the field needs no choice, so the required tag and the error are
        // cleared.
        if (values.length == 1) {
            this.button.setText(values[0]);
            this.button.setError(null);
            this.button.setTag(R.string.required, null);
        }
        if (this.button.getTag(R.string.programmatic) == null || !((Boolean) this.button.getTag(R.string.programmatic))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.drilldownListener.activity);
            builder.setTitle(this.drilldownListener.activity.getString(R.string.select_one));
            builder.setItems(values, new DrilldownValueListener(this, view, values));
            builder.show();
            return;
        }
        this.button.setTag(R.string.programmatic, null);
    }
}
