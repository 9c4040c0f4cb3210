package com.ralrevo.workbench_prod_esda_mobile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Deletes all map features/tiles, stored data and completed reports in their entirety, then executes the callback
 */
public final class ClearAllDataRunnable implements Runnable {

    private final Context context;
    private final Callback callback;

    public ClearAllDataRunnable(Context context, Callback callback){
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run(){

        SQLiteDatabase db = EsdaDbHelper.getDatabase(context.getApplicationContext(), MainActivity.CUST);

        // All eight tables are emptied in one transaction before callback.success() runs; callback
        // must not be null.
        db.beginTransaction();
        db.delete("map_featuretypes", null, null);
        db.delete("map_features", null, null);
        db.delete("map_tiles", null, null);
        db.delete("map_tile_lookup", null, null);
        db.delete("map_tile_usage", null, null);//We must clear all map tile data to completely drop a job
        // Only database tables are cleared here. MapData.clearAllData clears the downloaded flags
        // in shared preferences from the callback.
        db.delete("data", null, null);
        db.delete("completed_reports", null, null);
        db.delete("map_nonfeaturebased", null, null);
        db.setTransactionSuccessful();
        db.endTransaction();

        //Success...execute callback
        callback.success();

    }
}
