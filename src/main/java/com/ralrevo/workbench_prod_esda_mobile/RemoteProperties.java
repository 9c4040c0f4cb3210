/*
 * Loads a company's configuration from the back end into process-wide state and mirrors it in that
 * company's database. Properties go into S6Properties.mInstance and the esda_properties table,
 * editables and messages into MainActivity's static fields and the editables and data tables, and
 * symbols into files plus a shared preference. load() takes the network path, and the editables
 * and messages fall back to their stored copies; loadCached() only reads the database. Every
 * request is built by open() and checked against S6Network.isAcceptableResponse.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.common.util.CollectionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the company's properties, editables, messages and symbols after an online login and
 * keeps them in the company's database (and files), from which an offline login reloads them.
 */
public class RemoteProperties {

    /**
     * Joined to each S6URL path in open() by plain string concatenation, with no separator added.
     */
    public final String mBase;
    /**
     * Selects the company's database through EsdaDbHelper and names the symbols zip, the symbols
     * directory and the symbol-info preference key.
     */
    public final String mCompany;
    public final Context mContext;

    /**
     * base is the absolute back-end URL (S6URL._base); null when only loadCached is used.
     */
    public RemoteProperties(String base, String company, Context context) {
        mBase = base;
        mCompany = company;
        mContext = context;
    }

    /**
     * Blocks; run it off the main thread. Failing to get the properties throws. The editables,
     * messages and symbols are extras: when one cannot be fetched, the stored copy is kept.
     */
    public void load() throws IOException {
        SQLiteDatabase db = EsdaDbHelper.getDatabase(mContext, mCompany);

        // Runs first, and its IOException leaves load() at once, so the editables, messages and
        // symbols are then not attempted.
        loadProperties(db);

        try {
            JSONObject editables = new JSONObject(fetchString(S6URL.getEditables()));
            storeEditables(db, editables);
            // Set only after storeEditables commits. If any value is not an array, storeEditables
            // throws before setTransactionSuccessful, the delete is rolled back, and the catch
            // reloads the old rows.
            MainActivity.mEditables = editables;
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            loadCachedEditables(db);
        }

        try {
            JSONObject messages = new JSONObject(fetchString(S6URL.getMessages()));
            ContentValues values = new ContentValues();
            values.put("key", "messages");
            values.put("value", messages.toString());
            // CONFLICT_REPLACE overwrites an earlier row only if the data table has a constraint
            // on key; loadCachedMessages reads the first row with key "messages".
            db.insertWithOnConflict("data", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            MainActivity.mMessages = messages;
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            loadCachedMessages(db);
        }

        try {
            // Has no stored fallback in this method: on failure, whatever files and preference
            // earlier runs wrote stay in place.
            loadSymbols();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads what the last load() stored. Declares no exception: a missing or broken entry is
     * skipped.
     */
    public void loadCached() {
        SQLiteDatabase db = EsdaDbHelper.getDatabase(mContext, mCompany);
        // Properties, then editables, then messages; each reader handles its own empty table, so
        // one missing entry does not stop the others.
        loadCachedProperties(db);
        loadCachedEditables(db);
        loadCachedMessages(db);
    }

    /**
     * Asks with If-Modified-Since when a version is stored; a 304 reloads the stored properties.
     */
    private void loadProperties(SQLiteDatabase db) throws IOException {
        long lastModified = 0;
        boolean cached = false;
        // The subquery counts the stored properties. An empty esda_properties table therefore
        // makes the request unconditional even when a version row exists, and an empty version
        // table leaves lastModified at 0 and cached false.
        try (Cursor cursor = db.rawQuery("SELECT last_modified, (SELECT COUNT(*) FROM esda_properties) AS count FROM esda_properties_version", null)) {
            if (cursor.moveToFirst()) {
                lastModified = cursor.getLong(0);
                cached = cursor.getInt(1) > 0;
            }
        }

        HttpURLConnection connection = open(S6URL.properties());
        // Both must hold: a stored version of 0 (the server sent no Last-Modified) omits the
        // header, and the server answers in full.
        if (cached && lastModified > 0) {
            connection.setRequestProperty("If-Modified-Since", CollectionUtils.httpDateFormat(new Date(lastModified)));
        }
        connection.connect();
        int responseCode = connection.getResponseCode();

        // A 304 is used only when a copy exists; with none, it goes on to isAcceptableResponse,
        // which decides whether it throws.
        if (cached && responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            loadCachedProperties(db);
            return;
        }
        if (!S6Network.isAcceptableResponse(responseCode)) {
            throw new IOException("Properties request answered " + responseCode);
        }

        // Cleared before parsing so that properties dropped on the server do not linger. If
        // loadProps throws, the method leaves before the transaction and the stored rows stay as
        // they were.
        S6Properties.mInstance.clear();
        // An empty (204) answer means no properties.
        if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
            try (InputStream in = connection.getInputStream()) {
                S6Properties.loadProps(in);
            }
        }

        // Rows and version are replaced in one transaction, so new properties are never stored
        // beside an old date, nor old properties beside a new one.
        db.beginTransaction();
        try {
            db.delete("esda_properties", null, null);
            for (Map.Entry<Object, Object> property : S6Properties.mInstance.entrySet()) {
                ContentValues values = new ContentValues();
                values.put("name", property.getKey().toString());
                values.put("value", property.getValue().toString());
                db.insert("esda_properties", null, values);
            }
            db.delete("esda_properties_version", null, null);
            ContentValues version = new ContentValues();
            // 0 when the server sends no Last-Modified, which turns the conditional request off.
            version.put("last_modified", connection.getLastModified());
            db.insert("esda_properties_version", null, version);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void loadCachedProperties(SQLiteDatabase db) {
        // An empty table leaves the properties empty, because the clear always runs before the
        // query.
        S6Properties.mInstance.clear();
        try (Cursor cursor = db.query("esda_properties", new String[]{"name", "value"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                S6Properties.set(cursor.getString(0), cursor.getString(1));
            }
        }
    }

    /**
     * The editables are a JSON object of string arrays, kept one row per table name.
     */
    private void storeEditables(SQLiteDatabase db, JSONObject editables) throws JSONException {
        // Example: {"jobs":["a","b"]} becomes one row with tablename jobs and vals ["a","b"]. A
        // non-array value throws JSONException and rolls back the delete.
        db.beginTransaction();
        try {
            db.delete("editables", null, null);
            Iterator<String> tables = editables.keys();
            while (tables.hasNext()) {
                String table = tables.next();
                ContentValues values = new ContentValues();
                values.put("tablename", table);
                values.put("vals", editables.getJSONArray(table).toString());
                db.insert("editables", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void loadCachedEditables(SQLiteDatabase db) {
        // MainActivity.mEditables is always replaced, with an empty object when no rows exist. A
        // row whose vals do not parse is skipped on its own.
        JSONObject editables = new JSONObject();
        try (Cursor cursor = db.query("editables", new String[]{"tablename", "vals"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                try {
                    editables.put(cursor.getString(0), new JSONArray(cursor.getString(1)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        MainActivity.mEditables = editables;
    }

    private void loadCachedMessages(SQLiteDatabase db) {
        // With no row, or text that does not parse, MainActivity.mMessages keeps its current
        // value.
        try (Cursor cursor = db.query("data", new String[]{"value"}, "key = ?", new String[]{"messages"}, null, null, null)) {
            if (cursor.moveToFirst()) {
                MainActivity.mMessages = new JSONObject(cursor.getString(0));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The symbols come as a zip of images plus configuration.json. They are unpacked into
     * files/symbols/<company>/ (MapActivity.getSymbolsDir) and the configuration's text is kept in
     * the pref_symbol_info preference.
     */
    private void loadSymbols() throws IOException {
        HttpURLConnection connection = open(S6URL.getSymbols());
        connection.connect();
        int responseCode = connection.getResponseCode();
        if (!S6Network.isAcceptableResponse(responseCode)) {
            throw new IOException("Symbols request answered " + responseCode);
        }
        // A 204 returns before any file is touched, so the existing symbols stay.
        if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
            return;
        }

        // Named per company so two companies do not share one download. It is deleted in the
        // finally block whether or not the save or unzip succeeds.
        File zip = new File(mContext.getCacheDir(), "symbols-" + mCompany + ".zip");
        try {
            Request.save(connection.getInputStream(), zip.getPath());

            String symbolsDir = mContext.getFilesDir().getPath() + "/symbols/" + mCompany + "/";
            CollectionUtils.unzip(zip.getPath(), symbolsDir);

            File configuration = new File(symbolsDir, "configuration.json");
            if (configuration.isFile()) {
                String json = CollectionUtils.getStringFromStream(new FileInputStream(configuration));
                // The preference key is formatted with the company name, giving each company its
                // own entry; a null read is stored as "{}".
                mContext.getSharedPreferences(mContext.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                        .putString(mContext.getString(R.string.pref_symbol_info, mCompany), json == null ? "{}" : json)
                        .apply();
            }
        } finally {
            zip.delete();
        }
    }

    /**
     * Returns the body only for a response that S6Network accepts; any other response code becomes
     * an IOException that names the path.
     */
    private String fetchString(String path) throws IOException {
        HttpURLConnection connection = open(path);
        connection.connect();
        int responseCode = connection.getResponseCode();
        if (!S6Network.isAcceptableResponse(responseCode)) {
            throw new IOException(path + " answered " + responseCode);
        }
        return S6Network.getStringFromURLConnection(connection);
    }

    /**
     * Rethrows IOExceptions as they are and wraps every other exception, so callers catch a single
     * type.
     */
    private HttpURLConnection open(String path) throws IOException {
        try {
            return (HttpURLConnection) S6Network.getNewURLConnection(new URL(mBase + path), "GET");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
