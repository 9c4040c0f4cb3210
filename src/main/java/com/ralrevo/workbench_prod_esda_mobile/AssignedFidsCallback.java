/*
 * Caches the feature id list returned for one job in the assigned_features table, and keeps
 * whatever uuids value that job's row already holds.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

public class AssignedFidsCallback extends Callback {
    public final JoblistActivity activity;
    public final String jobId;

    public AssignedFidsCallback(JoblistActivity activity, String jobId) {
        this.activity = activity;
        this.jobId = jobId;
    }

    public void success(Object result) {
        if (result != null) {
            SQLiteDatabase db = EsdaDbHelper.getDatabase(this.activity, MainActivity.CUST);
            // The existing row is read first because a CONFLICT_REPLACE insert swaps the whole
            // row, so a uuids value that is not put back here would be lost.
            try (Cursor cursor = db.query("assigned_features", new String[]{"uuids"}, "jobid = ?", new String[]{this.jobId}, null, null, null)) {
                ContentValues values = new ContentValues();
                values.put("jobid", this.jobId);
                // Parsing and re-serialising rejects text that is not a JSON array; the
                // JSONException is caught below and nothing is written.
                values.put("fids", new JSONArray(result.toString()).toString());
                if (cursor.moveToFirst()) {
                    values.put("uuids", cursor.getString(cursor.getColumnIndex("uuids")));
                }
                db.insertWithOnConflict("assigned_features", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
