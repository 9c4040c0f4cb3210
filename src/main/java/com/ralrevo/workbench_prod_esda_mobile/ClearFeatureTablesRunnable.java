package com.ralrevo.workbench_prod_esda_mobile;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Removes features and tiles of every datakey that has no row in job_information. Stale datakeys
 * are found only through map_featuretypes.
 */
public final class ClearFeatureTablesRunnable implements Runnable {

    private final Context context;

    public ClearFeatureTablesRunnable(Context context){
        this.context = context;
    }

    @Override
    public void run(){

        SQLiteDatabase db = EsdaDbHelper.getDatabase(context.getApplicationContext(), MainActivity.CUST);

        db.beginTransaction();

        //Clear out the map data of all datakeys that no longer belong to a job
        final String qry = "SELECT distinct(datakey) FROM map_featuretypes WHERE datakey NOT IN (SELECT id FROM job_information)";

        Cursor curs = db.rawQuery(qry, null);

        if (curs.moveToFirst()) {
            do{
                final String oldDatakey = curs.getString(curs.getColumnIndex("datakey"));
                db.delete("map_featuretypes", "datakey = ?", new String[] {oldDatakey});
                db.delete("map_features", "datakey = ?", new String[] {oldDatakey});
                // Tile images go first, because their hashes are found through map_tile_lookup and
                // map_tile_usage, which are deleted after. A tile is removed only when no other
                // datakey uses the same z/x/y, with positions matched on the text z||'/'||x||'/'||y;
                // the separators keep two different positions from giving the same text.
                db.delete("map_tiles", "hash IN (SELECT hash FROM map_tile_lookup WHERE z||'/'||x||'/'||y IN " +
                                "(SELECT z||'/'||x||'/'||y FROM map_tile_usage u WHERE datakey = ? AND NOT EXISTS " +
                                "(SELECT z,x,y FROM map_tile_usage uu WHERE datakey IS NOT ? AND u.z = uu.z AND u.x == uu.x AND u.y == uu.y))" +
                                ")",
                        new String[] {oldDatakey, oldDatakey});
                db.delete("map_tile_lookup",
                        "z||'/'||x||'/'||y IN " +
                                "(SELECT z||'/'||x||'/'||y FROM map_tile_usage u WHERE datakey = ? AND NOT EXISTS " +
                                "(SELECT z,x,y FROM map_tile_usage uu WHERE datakey IS NOT ? AND u.z = uu.z AND u.x == uu.x AND u.y == uu.y))",
                        new String[] {oldDatakey, oldDatakey});//this is a subset of the above query
                db.delete("map_tile_usage", "datakey = ?", new String[] {oldDatakey});
            } while(curs.moveToNext());
        }
        curs.close();

        db.setTransactionSuccessful();
        db.endTransaction();
        // The flag is cleared only after the transaction has ended.
        MapData._clearDataRunning = false;
    }
}
