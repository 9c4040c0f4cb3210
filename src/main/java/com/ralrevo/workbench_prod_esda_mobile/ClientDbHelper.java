package com.ralrevo.workbench_prod_esda_mobile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *
 * Designed to manage the client database on the phone.
 * Is used repeatedly to obtain a writable instance.
 */
public class ClientDbHelper extends SQLiteOpenHelper {
    // Database name. This is the name that will be used to identify the db
    public static String CLIENT_DATABASE;

    /**
     * Process-wide singleton, created on the first getInstance call.
     */
    public static ClientDbHelper mInstance = null;

    /**
     * Constructor - should be used sparingly and the getInstance(Context) method utilized instead.
     * @param ctx The context which the DB will be related to
     * @param databaseName The name of the database
     */
    public ClientDbHelper(Context ctx, String databaseName) {
        // Version 1 with empty onCreate/onUpgrade. The schema comes entirely from the asset copied
        // in copyDatabase.
        super(ctx, databaseName, null, 1);
        // Static and overwritten by every constructor call. copyDatabase reads this field, not an
        // argument.
        CLIENT_DATABASE = databaseName;
    }

    /**
     * Public way to interact with this class - both getInstance(Context, String) can be called in the same step to obtain a writable db.
     * @param ctx The context which the DB will be related to
     * @param databaseName The name of the database
     * @return A writable SQLiteDatabase object to perform queries on
     */
    public static SQLiteDatabase getDatabase(Context ctx, String databaseName) {
        // The asset copy in getInstance runs before the database is opened here, so the file is in
        // place first.
        return getInstance(ctx.getApplicationContext(), databaseName).getWritableDatabase();
    }

    /**
     * Requests an instance of the ClientDbHelper class. If an instance doesn't already exist, it creates one and copies the database from assets.
     * @param ctx The context which the DB will be related to
     * @param databaseName The name of the database
     * @return A ClientDbHelper instance that is used to access the database, or null when the copy failed
     */
    public static synchronized ClientDbHelper getInstance(Context ctx, String databaseName) {
        // Only the first call that copies the asset keeps the instance. Later calls ignore
        // databaseName and return the existing instance.
        if (mInstance == null) {
            mInstance = new ClientDbHelper(ctx.getApplicationContext(), databaseName);
            try {
                mInstance.copyDatabase(ctx);
            } catch (IOException e) {
                // A failed copy is logged and not kept, so this call returns null and the next
                // one copies again.
                e.printStackTrace();
                mInstance = null;
            }
        }

        return mInstance;
    }

    public void onCreate(SQLiteDatabase db) {
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Copies the database stored in the app's assets to the android internal storage
     * @param ctx The context, from which the assets and dataDir are obtained from
     * @throws IOException if the asset cannot be read or the copy cannot be written
     */
    public final void copyDatabase(Context ctx) throws IOException
    {
        // The file is overwritten in place, in a databases directory made when missing.
        String outPutPath = ctx.getApplicationInfo().dataDir  + "/databases/" + CLIENT_DATABASE;
        new File(outPutPath).getParentFile().mkdirs();
        try (InputStream mInput = ctx.getAssets().open(CLIENT_DATABASE);
             FileOutputStream mOutPut = new FileOutputStream(outPutPath))
        {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = mInput.read(buffer))>0)
            {
                mOutPut.write(buffer,0,length);
            }

            mOutPut.flush();
        }

    }
}
