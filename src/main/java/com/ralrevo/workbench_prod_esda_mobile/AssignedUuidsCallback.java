/*
 * Counterpart of AssignedFidsCallback for the uuids column: it filters the returned uuid array and
 * stores it for one job in assigned_features, while keeping the row's existing fids value.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

public class AssignedUuidsCallback extends Callback {
    public final JoblistActivity activity;
    public final String jobId;

    public AssignedUuidsCallback(JoblistActivity activity, String jobId) {
        this.activity = activity;
        this.jobId = jobId;
    }

    public void success(Object result) {
        if (result != null) {
            SQLiteDatabase db = EsdaDbHelper.getDatabase(this.activity, MainActivity.CUST);
            // Only fids is read back, since the replace below rewrites every column of the row for
            // this job.
            try (Cursor cursor = db.query("assigned_features", new String[]{"fids"}, "jobid = ?", new String[]{this.jobId}, null, null, null)) {
                JSONArray validUUIDs = new JSONArray();
                JSONArray fids = new JSONArray(result.toString());
                // Empty entries are dropped, and optString turns non-string values into text, so
                // ["a", "", 7] is stored as ["a","7"].
                for (int i = 0; i < fids.length(); i++) {
                    String id = fids.optString(i);
                    if (!id.isEmpty()) {
                        validUUIDs.put(id);
                    }
                }
                ContentValues values = new ContentValues();
                values.put("jobid", this.jobId);
                values.put("uuids", validUUIDs.toString());
                if (cursor.moveToFirst()) {
                    values.put("fids", cursor.getString(cursor.getColumnIndex("fids")));
                }
                db.insertWithOnConflict("assigned_features", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (JSONException e) {
                // Invalid JSON leaves the table untouched, because the insert only happens after
                // parsing succeeds.
                e.printStackTrace();
            }
        }
    }
}
