/*
 * Creates and opens one SQLite database per company, in a file named "esda-" plus the company name
 * plus ".db", and defines its whole schema at version 66. Callers use getDatabase, which gets the
 * cached helper for that company from getInstance and asks it for a writable connection. The first
 * open runs onCreate on a new file, or onUpgrade on a file that holds a lower version. The helper
 * map is shared static state keyed by company name, so each company gets one helper per process.
 * onUpgrade ignores the version numbers, drops every table and rebuilds the schema that onCreate
 * builds, so any upgrade discards all stored rows.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

public class EsdaDbHelper extends SQLiteOpenHelper {

    /**
     * Helpers keyed by company name; getInstance reads and fills it while holding the class lock,
     * and nothing in this class removes entries.
     */
    public static Map<String, EsdaDbHelper> mInstanceMap = new HashMap<String, EsdaDbHelper>();

    public EsdaDbHelper(Context context, String companyName) {

        // The stored version is compared with 66, and a file holding a lower number goes to
        // onUpgrade, which wipes it, so raising this number clears every company's data on next
        // open. For the company "acme" the file is "esda-acme.db".
        super(context, "esda-" + companyName + ".db", null, 66);
    }

    public static SQLiteDatabase getDatabase(Context contextApp, String companyName) {

        // The first call for a company may create or upgrade the file before returning. The helper
        // is built from the application context, so the cached instance does not hold a
        // shorter-lived context.
        return getInstance(contextApp.getApplicationContext(), companyName).getWritableDatabase();
    }

    /**
     * Synchronized so that two threads asking at once for a new company still create only one
     * helper. A null or empty name throws before the map is touched.
     */
    public static synchronized EsdaDbHelper getInstance(Context contextApp, String companyName) {

        if (companyName == null || companyName.isEmpty()) {
            throw new IllegalArgumentException("Company must not be empty");
        }

        // A company seen for the first time gives null here, so a helper is built and stored;
        // later calls get that same instance.
        EsdaDbHelper dbHelper = mInstanceMap.get(companyName);
        if (dbHelper == null) {
            dbHelper = new EsdaDbHelper(contextApp.getApplicationContext(), companyName);
            mInstanceMap.put(companyName, dbHelper);
        }
        return dbHelper;
    }

    /**
     * Runs only when the file has no schema yet. Every table uses IF NOT EXISTS, but the index
     * does not, which is fine on an empty file.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {

        // Has no primary key, so the same name can be stored more than once.
        database.execSQL("CREATE TABLE IF NOT EXISTS esda_properties (name TEXT NOT NULL," + "value TEXT )");

        database.execSQL("CREATE TABLE IF NOT EXISTS esda_properties_version (last_modified INTEGER NOT NULL )");

        // Rows map a (z, x, y) tile position to a hash, and the images live in map_tiles keyed by
        // that hash, so several positions can point at one stored image.
        database.execSQL("CREATE TABLE IF NOT EXISTS map_tile_lookup (z INTEGER,x INTEGER,y INTEGER,hash TEXT, PRIMARY KEY(z,x,y))");

        database.execSQL("CREATE TABLE IF NOT EXISTS map_tiles (hash TEXT PRIMARY KEY,image BLOB )");

        // execSQL runs only the first statement of a string, so the index is created separately
        database.execSQL("CREATE TABLE IF NOT EXISTS map_tile_usage (datakey TEXT,z INTEGER,x INTEGER,y INTEGER, PRIMARY KEY(datakey,z,x,y))");
        // Indexing datakey lets the rows for one datakey be found or deleted without scanning the
        // whole table.
        database.execSQL("CREATE INDEX map_tile_usage_datakey_idx ON map_tile_usage(datakey)");

        // The key pairs datakey with featuretypeid, so the same type id can occur under different
        // datakeys.
        database.execSQL("CREATE TABLE IF NOT EXISTS map_featuretypes (datakey TEXT NOT NULL," +
                "featuretypeid INTEGER NOT NULL," +
                "name TEXT NOT NULL," +
                "description TEXT," +
                "issymboltype BOOLEAN NOT NULL DEFAULT TRUE," +
                "isselectable BOOLEAN NOT NULL DEFAULT TRUE," +
                " PRIMARY KEY(datakey, featuretypeid))");

        // Keyed by (datakey, fid). Inserts may omit sizefactor, rotation, damaged and inspected,
        // which default to 1, 0, 0 and 0.
        database.execSQL("CREATE TABLE IF NOT EXISTS map_features (datakey TEXT NOT NULL," +
                "fid INTEGER NOT NULL," +
                "geom TEXT NOT NULL," +
                "featuretypeid INTEGER NOT NULL," +
                "description TEXT," +
                "attr TEXT," +
                "sizefactor FLOAT NOT NULL DEFAULT 1," +
                "rotation FLOAT NOT NULL DEFAULT 0," +
                "color INTEGER," +
                "fillcolor INTEGER," +
                "linewidth FLOAT," +
                "dashpattern TEXT," +
                "symbolname TEXT," +
                "damaged INTEGER NOT NULL DEFAULT 0," +
                "inspected INTEGER NOT NULL DEFAULT 0," +
                " PRIMARY KEY(datakey, fid))");

        // One row per login. If logintime is not given, SQLite fills it from CURRENT_TIMESTAMP, a
        // UTC text like "YYYY-MM-DD HH:MM:SS".
        database.execSQL("CREATE TABLE IF NOT EXISTS esda_user (login TEXT NOT NULL," +
                "password_hash TEXT NOT NULL," +
                "lastjob TEXT," +
                "logintime DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL," +
                " PRIMARY KEY(login))");

        // Has no primary key, so the same job can be inserted twice. Coordinates are stored as
        // TEXT, in columns named lat and long.
        database.execSQL("CREATE TABLE IF NOT EXISTS job_information (user TEXT NOT NULL," +
                "datakey TEXT NOT NULL," +
                "id TEXT," +
                "lat TEXT," +
                "long TEXT," +
                "name TEXT," +
                "type TEXT," +
                "jobtype TEXT," +
                "jobdata TEXT," +
                "readonly BOOLEAN DEFAULT FALSE )");

        // Every column except reportname and sent is NOT NULL, so an insert missing any of them
        // fails. sent starts at 0.
        database.execSQL("CREATE TABLE IF NOT EXISTS report_info (user TEXT NOT NULL," +
                "time TEXT NOT NULL," +
                "jobid TEXT NOT NULL," +
                "puuid TEXT NOT NULL," +
                "lat TEXT NOT NULL," +
                "lon TEXT NOT NULL," +
                "reportinfo TEXT NOT NULL," +
                "reportxml TEXT NOT NULL," +
                "reportname TEXT," +
                "sent INTEGER DEFAULT 0 )");

        database.execSQL("CREATE TABLE IF NOT EXISTS report_images (puuid TEXT," +
                "uuid TEXT," +
                "name TEXT," +
                "path TEXT )");

        // Keyed by uuid alone, so a second insert with the same uuid conflicts. repaired and
        // synced both start at 0.
        database.execSQL("CREATE TABLE IF NOT EXISTS completed_reports (user TEXT," +
                "time TEXT," +
                "fid INTEGER NOT NULL," +
                "datakey TEXT NOT NULL," +
                "puuid TEXT NOT NULL," +
                "uuid TEXT NOT NULL," +
                "type TEXT NOT NULL," +
                "reportjson TEXT NOT NULL," +
                "repaired INTEGER DEFAULT 0," +
                "synced INTEGER DEFAULT 0," +
                " PRIMARY KEY(uuid))");

        database.execSQL("CREATE TABLE IF NOT EXISTS map_nonfeaturebased (datakey TEXT NOT NULL," +
                "uuid TEXT NOT NULL," +
                "description TEXT," +
                "attr TEXT," +
                "geom TEXT NOT NULL," +
                "sizefactor FLOAT NOT NULL DEFAULT 1," +
                "rotation FLOAT NOT NULL DEFAULT 0," +
                "symbolname TEXT," +
                " PRIMARY KEY(uuid))");

        // Keyed by (user, jobid), so each user can have a given job at most once.
        database.execSQL("CREATE TABLE IF NOT EXISTS completed_jobs (user TEXT NOT NULL," +
                "jobid INTEGER NOT NULL," +
                "unassign BOOLEAN DEFAULT FALSE," +
                " PRIMARY KEY(user, jobid))");

        database.execSQL("CREATE TABLE IF NOT EXISTS job_status (jobid TEXT NOT NULL," +
                "status TEXT," +
                " PRIMARY KEY(jobid))");

        // Has no primary key. method defaults to 'POST', and time defaults to the insertion time.
        database.execSQL("CREATE TABLE IF NOT EXISTS cached_request (url TEXT NOT NULL," +
                "data TEXT," +
                "method TEXT DEFAULT 'POST' ," +
                "time DATETIME DEFAULT CURRENT_TIMESTAMP," +
                "use_queue TEXT," +
                "sql TEXT," +
                "requirereportssent TEXT)");

        database.execSQL("CREATE TABLE IF NOT EXISTS editables (tablename TEXT PRIMARY KEY," +
                "vals TEXT)");

        // Keyed by (user, time), so two points for one user with the same time text conflict.
        database.execSQL("CREATE TABLE IF NOT EXISTS breadcrumb_history (user TEXT," +
                "lat TEXT," +
                "long TEXT," +
                "time TEXT," +
                "datakey TEXT," +
                " PRIMARY KEY(user, time))");

        // Keyed by login, signaltime and jobid together, and every column is NOT NULL.
        database.execSQL("CREATE TABLE IF NOT EXISTS patroller_locations (login TEXT NOT NULL," +
                "signaltime DATETIME NOT NULL," +
                "lat FLOAT NOT NULL," +
                "lon FLOAT NOT NULL," +
                "jobid INTEGER NOT NULL," +
                " PRIMARY KEY(login, signaltime, jobid))");

        database.execSQL("CREATE TABLE IF NOT EXISTS data (key TEXT PRIMARY KEY," +
                "value TEXT)");

        // Holds one tree per datakey; jobid may be null.
        database.execSQL("CREATE TABLE IF NOT EXISTS network_tree (datakey TEXT PRIMARY KEY," +
                "tree TEXT NOT NULL," +
                "jobid INTEGER" +
                ")");

        // Holds one row per jobid, with fids and uuids each kept as a single TEXT value.
        database.execSQL("CREATE TABLE IF NOT EXISTS assigned_features (jobid INTEGER PRIMARY KEY," +
                "fids TEXT," +
                "uuids TEXT" +
                ")");

        // Keyed by (jobid, uuid); sent and deleted both start at 0.
        database.execSQL("CREATE TABLE IF NOT EXISTS timesheets (jobid INTEGER," +
                "uuid TEXT," +
                "sent INTEGER DEFAULT 0," +
                "deleted INTEGER DEFAULT 0," +
                "timesheet TEXT," +
                " PRIMARY KEY(jobid, uuid))");


    }

    /**
     * Called when the file's stored version is below 66. oldVersion and newVersion are never read,
     * so an upgrade from any earlier version deletes every row, including rows whose sent or
     * synced flag is still 0.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        // Holds 23 DROP statements, one for each table created below, and the names must stay in
        // step with them. The leading spaces left after splitting are accepted by SQLite.
        String dropTables = "DROP TABLE IF EXISTS esda_properties;" +
                " DROP TABLE IF EXISTS esda_properties_version;" +
                " DROP TABLE IF EXISTS map_tile_lookup;" +
                " DROP TABLE IF EXISTS map_tiles;" +
                " DROP TABLE IF EXISTS map_tile_usage;" +
                " DROP TABLE IF EXISTS map_featuretypes;" +
                " DROP TABLE IF EXISTS map_features;" +
                " DROP TABLE IF EXISTS esda_user;" +
                " DROP TABLE IF EXISTS job_information;" +
                " DROP TABLE IF EXISTS report_info;" +
                " DROP TABLE IF EXISTS report_images;" +
                " DROP TABLE IF EXISTS completed_reports;" +
                " DROP TABLE IF EXISTS map_nonfeaturebased;" +
                " DROP TABLE IF EXISTS job_status;" +
                " DROP TABLE IF EXISTS cached_request;" +
                " DROP TABLE IF EXISTS completed_jobs;" +
                " DROP TABLE IF EXISTS breadcrumb_history;" +
                " DROP TABLE IF EXISTS patroller_locations;" +
                " DROP TABLE IF EXISTS data;" +
                " DROP TABLE IF EXISTS network_tree;" +
                " DROP TABLE IF EXISTS assigned_features;" +
                " DROP TABLE IF EXISTS timesheets;" +
                " DROP TABLE IF EXISTS editables";
        // execSQL runs only the first statement of a string, so each DROP is executed separately
        for (String statement : dropTables.split(";")) {
            // IF EXISTS lets a file that lacks some table still upgrade without an error.
            database.execSQL(statement);
        }

        // From here to the end the statements must match onCreate exactly. A change made in only
        // one place gives fresh installs and upgraded installs different schemas.
        database.execSQL("CREATE TABLE IF NOT EXISTS esda_properties (name TEXT NOT NULL," + "value TEXT )");

        database.execSQL("CREATE TABLE IF NOT EXISTS esda_properties_version (last_modified INTEGER NOT NULL )");

        database.execSQL("CREATE TABLE IF NOT EXISTS map_tile_lookup (z INTEGER,x INTEGER,y INTEGER,hash TEXT, PRIMARY KEY(z,x,y))");

        database.execSQL("CREATE TABLE IF NOT EXISTS map_tiles (hash TEXT PRIMARY KEY,image BLOB )");

        database.execSQL("CREATE TABLE IF NOT EXISTS map_tile_usage (datakey TEXT,z INTEGER,x INTEGER,y INTEGER, PRIMARY KEY(datakey,z,x,y))");
        // A plain CREATE INDEX works here because dropping map_tile_usage above also dropped its
        // index.
        database.execSQL("CREATE INDEX map_tile_usage_datakey_idx ON map_tile_usage(datakey)");

        database.execSQL("CREATE TABLE IF NOT EXISTS map_featuretypes (datakey TEXT NOT NULL," +
                "featuretypeid INTEGER NOT NULL," +
                "name TEXT NOT NULL," +
                "description TEXT," +
                "issymboltype BOOLEAN NOT NULL DEFAULT TRUE," +
                "isselectable BOOLEAN NOT NULL DEFAULT TRUE," +
                " PRIMARY KEY(datakey, featuretypeid))");

        database.execSQL("CREATE TABLE IF NOT EXISTS map_features (datakey TEXT NOT NULL," +
                "fid INTEGER NOT NULL," +
                "geom TEXT NOT NULL," +
                "featuretypeid INTEGER NOT NULL," +
                "description TEXT," +
                "attr TEXT," +
                "sizefactor FLOAT NOT NULL DEFAULT 1," +
                "rotation FLOAT NOT NULL DEFAULT 0," +
                "color INTEGER," +
                "fillcolor INTEGER," +
                "linewidth FLOAT," +
                "dashpattern TEXT," +
                "symbolname TEXT," +
                "damaged INTEGER NOT NULL DEFAULT 0," +
                "inspected INTEGER NOT NULL DEFAULT 0," +
                " PRIMARY KEY(datakey, fid))");

        database.execSQL("CREATE TABLE IF NOT EXISTS esda_user (login TEXT NOT NULL," +
                "password_hash TEXT NOT NULL," +
                "lastjob TEXT," +
                "logintime DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL," +
                " PRIMARY KEY(login))");

        database.execSQL("CREATE TABLE IF NOT EXISTS job_information (user TEXT NOT NULL," +
                "datakey TEXT NOT NULL," +
                "id TEXT," +
                "lat TEXT," +
                "long TEXT," +
                "name TEXT," +
                "type TEXT," +
                "jobtype TEXT," +
                "jobdata TEXT," +
                "readonly BOOLEAN DEFAULT FALSE )");

        database.execSQL("CREATE TABLE IF NOT EXISTS report_info (user TEXT NOT NULL," +
                "time TEXT NOT NULL," +
                "jobid TEXT NOT NULL," +
                "puuid TEXT NOT NULL," +
                "lat TEXT NOT NULL," +
                "lon TEXT NOT NULL," +
                "reportinfo TEXT NOT NULL," +
                "reportxml TEXT NOT NULL," +
                "reportname TEXT," +
                "sent INTEGER DEFAULT 0 )");

        database.execSQL("CREATE TABLE IF NOT EXISTS report_images (puuid TEXT," +
                "uuid TEXT," +
                "name TEXT," +
                "path TEXT )");

        database.execSQL("CREATE TABLE IF NOT EXISTS completed_reports (user TEXT," +
                "time TEXT," +
                "fid INTEGER NOT NULL," +
                "datakey TEXT NOT NULL," +
                "puuid TEXT NOT NULL," +
                "uuid TEXT NOT NULL," +
                "type TEXT NOT NULL," +
                "reportjson TEXT NOT NULL," +
                "repaired INTEGER DEFAULT 0," +
                "synced INTEGER DEFAULT 0," +
                " PRIMARY KEY(uuid))");

        database.execSQL("CREATE TABLE IF NOT EXISTS map_nonfeaturebased (datakey TEXT NOT NULL," +
                "uuid TEXT NOT NULL," +
                "description TEXT," +
                "attr TEXT," +
                "geom TEXT NOT NULL," +
                "sizefactor FLOAT NOT NULL DEFAULT 1," +
                "rotation FLOAT NOT NULL DEFAULT 0," +
                "symbolname TEXT," +
                " PRIMARY KEY(uuid))");

        database.execSQL("CREATE TABLE IF NOT EXISTS completed_jobs (user TEXT NOT NULL," +
                "jobid INTEGER NOT NULL," +
                "unassign BOOLEAN DEFAULT FALSE," +
                " PRIMARY KEY(user, jobid))");

        database.execSQL("CREATE TABLE IF NOT EXISTS job_status (jobid TEXT NOT NULL," +
                "status TEXT," +
                " PRIMARY KEY(jobid))");

        database.execSQL("CREATE TABLE IF NOT EXISTS cached_request (url TEXT NOT NULL," +
                "data TEXT," +
                "method TEXT DEFAULT 'POST' ," +
                "time DATETIME DEFAULT CURRENT_TIMESTAMP," +
                "use_queue TEXT," +
                "sql TEXT," +
                "requirereportssent TEXT)");

        database.execSQL("CREATE TABLE IF NOT EXISTS editables (tablename TEXT PRIMARY KEY," +
                "vals TEXT)");

        database.execSQL("CREATE TABLE IF NOT EXISTS breadcrumb_history (user TEXT," +
                "lat TEXT," +
                "long TEXT," +
                "time TEXT," +
                "datakey TEXT," +
                " PRIMARY KEY(user, time))");

        database.execSQL("CREATE TABLE IF NOT EXISTS patroller_locations (login TEXT NOT NULL," +
                "signaltime DATETIME NOT NULL," +
                "lat FLOAT NOT NULL," +
                "lon FLOAT NOT NULL," +
                "jobid INTEGER NOT NULL," +
                " PRIMARY KEY(login, signaltime, jobid))");

        database.execSQL("CREATE TABLE IF NOT EXISTS data (key TEXT PRIMARY KEY," +
                "value TEXT)");

        database.execSQL("CREATE TABLE IF NOT EXISTS network_tree (datakey TEXT PRIMARY KEY," +
                "tree TEXT NOT NULL," +
                "jobid INTEGER" +
                ")");

        database.execSQL("CREATE TABLE IF NOT EXISTS assigned_features (jobid INTEGER PRIMARY KEY," +
                "fids TEXT," +
                "uuids TEXT" +
                ")");

        database.execSQL("CREATE TABLE IF NOT EXISTS timesheets (jobid INTEGER," +
                "uuid TEXT," +
                "sent INTEGER DEFAULT 0," +
                "deleted INTEGER DEFAULT 0," +
                "timesheet TEXT," +
                " PRIMARY KEY(jobid, uuid))");

    }
}
