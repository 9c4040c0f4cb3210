package com.ralrevo.workbench_prod_esda_mobile;

import android.content.ContentValues;

public class CustomerDataCallback extends Callback {
    public final JoblistActivity this$0;
    public final String val$key;

    public CustomerDataCallback(JoblistActivity joblistActivity, String str) {
        this.this$0 = joblistActivity;
        this.val$key = str;
    }

    /**
     * A null result keeps the existing cached value. Any other result is stored as text under the
     * key, and a conflicting row is replaced (5 is CONFLICT_REPLACE).
     */
    public void success(Object result) {
        if (result != null) {
            ContentValues values = new ContentValues();
            values.put("key", this.val$key);
            values.put("value", result.toString());
            EsdaDbHelper.getDatabase(this.this$0, MainActivity.CUST).insertWithOnConflict("data", null, values, 5);
        }
    }
}
