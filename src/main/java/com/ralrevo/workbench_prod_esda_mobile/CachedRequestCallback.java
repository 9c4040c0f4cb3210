/*
 * Handles the outcome of resending one cached_request row. On success it deletes the row, runs the
 * SQL stored with it, and then notifies the wrapped callback. On failure it only passes the
 * failure on, so the row stays in the table.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.common.util.CollectionUtils;

public class CachedRequestCallback extends Callback {
    private final String rowid;
    private final String sql;
    private final MainActivity activity;
    private final Callback callback;

    public CachedRequestCallback(MainActivity activity, String rowid, String sql, Callback callback) {
        this.activity = activity;
        this.rowid = rowid;
        this.sql = sql;
        this.callback = callback;
    }
    @Override
    public void failure() {
        if (callback != null) callback.failure();
    }
    @Override
    public void success() {
        SQLiteDatabase db = EsdaDbHelper.getDatabase(activity.getApplicationContext(), MainActivity.CUST);
        // The row is removed before the stored SQL runs, so a failing statement below still keeps
        // the request from being sent again.
        db.delete("cached_request", "rowid = ?", new String[]{rowid});
        if (!CollectionUtils.isNullOrEmpty(sql))
            try {
                db.execSQL(sql);
            } catch(SQLException e) {
                e.printStackTrace();
            }
        if (callback != null) callback.success();
    }
}
