/*
 * Turns the drilldown dialog's field selections into a new local job. It joins the field buttons'
 * texts into a job name and a JSON payload. It refuses while a required field is open or the
 * configured job type is map based. Otherwise it inserts a locally numbered job into
 * job_information unless that name already exists, then reloads the list from the database.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.common.util.CollectionUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DrilldownAssignListener implements View.OnClickListener {
    public final DrilldownDialogListener drilldownListener;
    public final LinearLayout layout;
    public final AlertDialog dialog;

    public DrilldownAssignListener(DrilldownDialogListener drilldownListener, LinearLayout layout, AlertDialog dialog) {
        this.drilldownListener = drilldownListener;
        this.layout = layout;
        this.dialog = dialog;
    }

    public void onClick(View view) {
        String name = "";
        boolean complete = true;
        JSONObject payload = new JSONObject();
        for (int i = 0; i < this.layout.getChildCount(); i++) {
            Button b = (Button) this.layout.getChildAt(i);
            String value = null;
            if (b.getText() != null) {
                value = b.getText().toString();
            }
            // A button still tagged required has no chosen value, so it is flagged and blocks
            // assignment; the loop continues so every open field is flagged.
            if (b.getTag(R.string.required) != null && ((Boolean) b.getTag(R.string.required)).booleanValue()) {
                b.setError("");
                complete = false;
            }
            // Values are joined with "; ", so fields A and B give the name "A; B; ".
            name += value != null ? value + "; " : "";
            try {
                payload.put(b.getTag(R.string.field).toString(), value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (complete) {
            String jobtype = S6Properties.get("ESDA.TMG.selfassignment.drilldown.jobtype");
            // The property defaults to true, so assignment only proceeds when the job type is
            // explicitly set as not map based.
            if (S6Properties.getBoolean("ESDA.jobtype." + jobtype + ".MapBased", true)) {
                CollectionUtils.toast(this.drilldownListener.activity, this.drilldownListener.activity.getString(R.string.error_map_based_job));
                return;
            }
            SQLiteDatabase db = EsdaDbHelper.getDatabase(this.drilldownListener.activity, MainActivity.CUST);
            Cursor cursor = db.rawQuery("SELECT name FROM job_information WHERE name LIKE ?", new String[]{name});
            if (cursor.moveToFirst()) {
                CollectionUtils.toast(this.drilldownListener.activity, this.drilldownListener.activity.getString(R.string.job_already_assigned));
            } else {
                CollectionUtils.toast(this.drilldownListener.activity, this.drilldownListener.activity.getString(R.string.assigning_job));
                // Only this path closes the dialog; on a duplicate name it stays open.
                this.dialog.dismiss();
                cursor.close();
                // coalesce gives 0 for an empty table; otherwise stored ids 3 and 7 yield 8.
                cursor = db.rawQuery("SELECT coalesce(max(id)+1,0) AS id FROM job_information", null);
                String maxId = "0";
                if (cursor.moveToFirst()) {
                    maxId = cursor.getString(cursor.getColumnIndex("id"));
                }
                this.drilldownListener.activity.insertJobs(new Job(maxId, "0", "0", "0", jobtype, name, "0", "0", payload.toString(), false), this.drilldownListener.activity.username);
                this.drilldownListener.activity.loadJobsFromDB();
            }
            cursor.close();
        }
    }
}
