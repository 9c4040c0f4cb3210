package com.ralrevo.workbench_prod_esda_mobile.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the timesheets table: one row per timesheet, keyed by job id and uuid, with the
 * timesheet itself kept as JSON text. sent and deleted are set once the server has accepted the
 * timesheet or its removal.
 */
public class TimesheetDao {

    public final SQLiteDatabase db;

    public TimesheetDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Returns the job's timesheets that are not deleted, oldest first, as parsed JSON objects (the
     * callers pass a null uuid: all of them). Rows whose text is not JSON are left out.
     */
    public JSONArray getTimesheets(String jobId, String uuid) {
        JSONArray timesheets = new JSONArray();
        Cursor cursor = db.query("timesheets", new String[]{"timesheet"}, "jobid = ? AND coalesce(deleted, 0) = 0",
                new String[]{jobId}, null, null, "rowid");
        if (cursor.moveToFirst()) {
            do {
                String text = cursor.getString(cursor.getColumnIndex("timesheet"));
                try {
                    if (text != null) {
                        timesheets.put(new JSONObject(text));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return timesheets;
    }

    /**
     * A timesheet is complete when it has both a start and an end.
     */
    public boolean validateTimesheet(JSONObject timesheet) {
        return timesheet != null
                && !timesheet.isNull("start") && timesheet.optString("start").length() > 0
                && !timesheet.isNull("end") && timesheet.optString("end").length() > 0;
    }

    /**
     * Stores a new timesheet as not yet sent.
     */
    public void addTimesheet(String jobId, String uuid, JSONObject timesheet) {
        ContentValues values = new ContentValues();
        values.put("jobid", jobId);
        values.put("uuid", uuid);
        values.put("sent", 0);
        values.put("deleted", 0);
        values.put("timesheet", timesheet.toString());
        db.insert("timesheets", null, values);
    }
}
