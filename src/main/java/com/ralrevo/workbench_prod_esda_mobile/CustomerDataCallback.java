package com.ralrevo.workbench_prod_esda_mobile;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class CustomerDataCallback extends Callback {
    public final JoblistActivity activity;
    public final String key;

    public CustomerDataCallback(JoblistActivity activity, String key) {
        this.activity = activity;
        this.key = key;
    }

    /**
     * A null result keeps the existing cached value. Any other result is stored as text under the
     * key, and a conflicting row is replaced.
     */
    public void success(Object result) {
        if (result != null) {
            ContentValues values = new ContentValues();
            values.put("key", this.key);
            values.put("value", result.toString());
            EsdaDbHelper.getDatabase(this.activity, MainActivity.CUST).insertWithOnConflict("data", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
