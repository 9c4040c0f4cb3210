package com.ralrevo.workbench_prod_esda_mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.util.CollectionUtils;
import com.ralrevo.esda.transport.TransportReader;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads the map features and map tiles of a job, holds them in memory and commits them to the
 * on-device database. The database is only updated once the entire stream for a datatype has been
 * loaded (i.e. all map tiles or the entire map features object).
 *
 */
public class MapData
{
    public final Context _context;
    public final Activity _activity;
    public ProgressDialog _dialog;
    public final Job _job;
    public ProcessFeatures _pf;
    public ProcessMapTiles _pmt;
    public Boolean _featuresLoaded = false;
    public Boolean _tilesLoaded = false;
    public final SharedPreferences _sharedPreferences;

    public MapData(Activity activity, Job job, ProgressDialog dialog){
        _activity = activity;
        _job = job;
        _dialog = dialog;
        _context = _activity.getApplicationContext();
        _sharedPreferences = _context.getSharedPreferences(_context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /**
     * Download and parse map features from the server. Returns true if the features were loaded, false on a
     * read error and null if the job is featureless or its features were already downloaded.
     */
    public final Boolean downloadMapFeatures() {

        // The flag is per job key; once it is set, later calls skip the request entirely.
        String prefKey = _context.getString(R.string.pref_features, _job._key);

        if(S6Properties.getBoolean("esda.jobtype." + _job._jobtype + ".featureless")){
            //esda.jobtype.123.featureless = true
            //featureless job...do nothing
            return null; //neither success or failure
        }else if(_sharedPreferences.getBoolean(prefKey, false)){
            //features already downloaded...do nothing
            return null; //neither success or failure
        }

        Request.GET request = new Request.GET(_context, S6URL.mapFeatures(_job), null, null);

        InputStream stream = request.executeSync();

        _pf = new ProcessFeatures(_job._key);

        // The stream is closed on a read error too.
        try (InputStream in = stream) {
            TransportReader tr = new TransportReader(in);
            tr.readAndVerifyHeader();
            tr.readMessageType();
            tr.readFeatureStream(_pf);
            tr.dataIn.close();
            // The flag is set only after the whole stream was read, so a read error leaves the job
            // to be fetched again on the next call. It is set before the rows reach the database.
            _sharedPreferences.edit().putBoolean(prefKey, true).apply();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Downloads and parses the map tiles of the job's datakey. Returns true when the stream was
     * read to its end, false on a read error and null when tiles are disabled or already
     * downloaded.
     */
    public final Boolean downloadMapTiles(){
        // Tiles are flagged per datakey, not per job, so jobs sharing a datakey fetch their tiles
        // once.
        String prefKey = _context.getString(R.string.pref_tiles, _job._datakey);

        if(!S6Properties.getBoolean("ESDA.maptiles.enabled", true)){
            return null; //neither success or failure
        } else if(_sharedPreferences.getBoolean(prefKey, false)) {
            return null; //tiles already downloaded...do nothing
        }

        Request.GET request = new Request.GET(_context, S6URL.mapTiles(_job._datakey), null, null);

        InputStream stream = request.executeSync();

        _pmt = new ProcessMapTiles(_job._datakey);

        int ztile = -1;
        int xtile = -1;
        int ytile = -1;

        boolean readTile = true;

        try (InputStream in = stream) {
            TransportReader tr = new TransportReader(in);
            tr.readAndVerifyHeader();
            tr.readMessageType();
            // Each tile record is z, x and y as ints, then the image bytes, the hash bytes and a
            // CRC. An EOF while reading z is the normal end of the stream. An EOF anywhere later
            // in a record is an IOException, so the whole download returns false.
            while(readTile){
                try {
                    ztile = tr.dataIn.readInt();
                } catch (EOFException eof){
                    //end of mbtile stream
                    break;
                }
                xtile = tr.dataIn.readInt();
                ytile = tr.dataIn.readInt();
                final byte[] imgbytes = tr.readByteArrayWithLength();
                final byte[] imghash  = tr.readByteArrayWithLength();
                tr.readCRC();
                _pmt.processMapTile(ztile, xtile, ytile, imgbytes, imghash);
                //continue to stream in tiles until buffer is exhausted
                readTile = true;
            }
            tr.dataIn.close();
            _sharedPreferences.edit().putBoolean(prefKey, true).apply();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs on the UI thread; each runnable calls it once per download. The dialog is dismissed
     * when progress reaches its max.
     */
    public final void incrementProgress(){
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                //update ProgressDialog
                if(_dialog != null && !_activity.isFinishing() && !_activity.isDestroyed()){
                    _dialog.incrementProgressBy(1);
                    if (_dialog.getProgress() >= _dialog.getMax()) {
                        //completed processing!
                        _dialog.dismiss();
                    }
                }
                //update the job association highlight in the UI
                if(CollectionUtils.isInteger(_job._id)){
                    // A numeric job id doubles as the id of the job's view; other ids skip the
                    // highlight.
                    View view = _activity.findViewById(Integer.parseInt(_job._id));
                    if(view != null ){
                        // Green when both downloads succeeded or were skipped (null). Yellow when
                        // features are done but tiles failed or are still pending. A failed
                        // features download leaves the colour unchanged.
                        if((_featuresLoaded == null || _featuresLoaded) && (_tilesLoaded == null || _tilesLoaded)){
                            view.setBackgroundColor(Color.parseColor("#00CC00")); //complete
                        } else if(_featuresLoaded == null || _featuresLoaded){
                            view.setBackgroundColor(Color.parseColor("#FFCC00")); //in-progress
                        }
                    }
                }
            }
        });
    }

    /**
     * Replaces this job's features and feature types, with the deletes and inserts committed
     * together. Rows are matched on _job._key, the datakey ProcessFeatures writes into each row.
     */
    public final void storeMapFeaturesInDB(){
        SQLiteDatabase db = EsdaDbHelper.getDatabase(_context.getApplicationContext(), MainActivity.CUST);
        db.beginTransaction();
        db.delete("map_features", "datakey = ?", new String[] {_job._key});
        db.delete("map_featuretypes", "datakey = ?", new String[] {_job._key});
        for (ContentValues values : _pf._mapFeatures){
            db.insert("map_features", null, values);
        }
        for (ContentValues values : _pf._mapFeatureTypes){
            db.insert("map_featuretypes", null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Stores the downloaded tiles, their z/x/y lookup and the job's tile usage in the database, then writes
     * every tile image used by the job to tilecache/z/x/y.png in the app's files directory.
     */
    public final void storeMapTilesInDB(){
        // Tile images are shared across datakeys by hash. An existing hash keeps its row, while
        // the z/x/y lookup is replaced so it points at the newest hash. Only this datakey's usage
        // rows are cleared first, so tiles other jobs use stay in place.
        SQLiteDatabase db = EsdaDbHelper.getDatabase(_context.getApplicationContext(), MainActivity.CUST);
        db.beginTransaction();
        if(_job != null){
            db.delete("map_tile_usage", "datakey = ?", new String[] {_job._datakey});
        }
        for (ContentValues values : _pmt._mapTiles){
            db.insertWithOnConflict("map_tiles", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
        for (ContentValues values : _pmt._mapTileLookup){
            db.insertWithOnConflict("map_tile_lookup", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        for (ContentValues values : _pmt._mapTileUsage){
            db.insertWithOnConflict("map_tile_usage", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        //dump all images to file local to the app
        String basedir = _context.getFilesDir() + "/tilecache/";
        // ztile and xtile hold the last directory made, so mkdir runs once per zoom and once per
        // column. This depends on the ORDER BY z,x,y; the -1 start makes the first row create
        // both.
        String ztile = Integer.toString(-1);
        String xtile = Integer.toString(-1);
        File dirz = new File(basedir);
        if(dirz.mkdir() || dirz.isDirectory()){
            Cursor curs = EsdaDbHelper.getDatabase(_context.getApplicationContext(), MainActivity.CUST).rawQuery(
                    "SELECT u.z,u.x,u.y,image FROM map_tile_usage u INNER JOIN map_tile_lookup l USING (z,x,y) INNER JOIN map_tiles USING (hash) WHERE datakey=? ORDER BY z,x,y",
                    new String[] {_job._datakey});
            if (curs.moveToFirst()){
                do{
                    final String z = curs.getString(curs.getColumnIndex("z"));
                    final String x = curs.getString(curs.getColumnIndex("x"));
                    final String y = curs.getString(curs.getColumnIndex("y"));
                    if(!ztile.equals(z)){
                        ztile = z;
                        //New zoom, reset x
                        xtile = Integer.toString(-1);
                        String base = basedir + ztile;
                        File dir = new File(base);
                        if(!(dir.mkdir() || dir.isDirectory()))
                            continue; //unable to create directory
                    }
                    if(!xtile.equals(x)){
                        xtile = x;
                        String base = basedir + ztile + "/" + xtile;
                        File dir = new File(base);
                        if(!(dir.mkdir() || dir.isDirectory()))
                            continue; //unable to create directory
                    }
                    // Existing files are overwritten. A row with z=14, x=4823, y=6160 goes to
                    // tilecache/14/4823/6160.png.
                    File file = new File(basedir + ztile + "/" + xtile + "/" + y + ".png");
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(file);
                        outputStream.write(curs.getBlob(curs.getColumnIndex("image")));
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if(outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }while(curs.moveToNext());
            }
            curs.close();
        }
    }

    /**
     * Shows msg.obj as a short toast on the main thread, so worker threads can report text. It
     * keeps only the application context.
     */
    static class ToastHandler extends Handler {
        public final Context mContext;

        public ToastHandler(Context context) {
            // Pass in a Looper to the Handler associated with the main thread
            super(Looper.getMainLooper());
            mContext = context.getApplicationContext();
        }

        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    //flag set while the stale map tiles and map features are being cleared
    public static boolean _clearDataRunning = false;

    /**
     * Clears the map data of jobs that are gone, on its own thread. The caller sets
     * _clearDataRunning; the runnable resets it when done.
     */
    public static void clearData(Context ctx) {
        new Thread(new ClearFeatureTablesRunnable(ctx)).start();
    }

    /**
     * Clears all map and stored data on its own thread, then the features and tiles downloaded
     * flags, so the next download fetches everything again. The callback runs on the main thread.
     */
    public static void clearAllData(Context ctx, final Callback callback) {
        final Context context = ctx.getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new ClearAllDataRunnable(context, new Callback() {
            @Override
            public void success() {
                SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
                // The flag keys are the pref_features and pref_tiles formats around a job key or
                // datakey, so their suffixes find every flag.
                String featuresSuffix = context.getString(R.string.pref_features, "");
                String tilesSuffix = context.getString(R.string.pref_tiles, "");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                for (String key : sharedPreferences.getAll().keySet()) {
                    if (key.endsWith(featuresSuffix) || key.endsWith(tilesSuffix)) {
                        editor.remove(key);
                    }
                }
                editor.commit();
                handler.post(new Runnable() {
                    public void run() {
                        if (callback != null) {
                            callback.success();
                        }
                    }
                });
            }
        })).start();
    }

}
