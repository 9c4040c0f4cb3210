/*
 * Uploads a report as one multipart POST: the report info as text, the report as an XML file, and
 * one JPEG part for each stored image whose puuid matches. When the upload succeeds, a background
 * thread waits until no completed-reports fetch is running for the same job id. It then marks the
 * report as sent and passes the puuid to the callback. When the upload fails, the callback gets a
 * null puuid instead.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;

public class SubmitReport
{
    public final Context _context;
    public final String _report;
    public final String _reportInfo;
    public final String _puuid;
    public final int _count;
    public final Callback _callback;
    
    public SubmitReport(final Context context, final int count, final String report, final String reportInfo, final String puuid, final Callback callback) {
        // Only the application context is kept, because the request completes asynchronously.
        this._context = context.getApplicationContext();
        this._count = count;
        this._report = report;
        this._reportInfo = reportInfo;
        this._puuid = puuid;
        this._callback = callback;
    }
    
    public void execute() {
        final MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.addPart("reportinfo", new StringBody(this._reportInfo, ContentType.TEXT_PLAIN));
        // getBytes uses the platform default charset.
        multipartEntityBuilder.addPart("reportdata", new InputStreamBody(new ByteArrayInputStream(this._report.getBytes()), ContentType.APPLICATION_XML, "report.xml"));
        final SQLiteDatabase database = EsdaDbHelper.getDatabase(this._context, MainActivity.CUST);
        // The puuid is used as a LIKE pattern, so any % or _ in it acts as a wildcard.
        final Cursor cursor = database.rawQuery("SELECT * FROM report_images WHERE puuid like ?", new String[] { this._puuid });
        cursor.moveToFirst();
        // moveToFirst is called before the count check, so the do-while reads rows only when at
        // least one exists.
        if (cursor.getCount() > 0) {
            do {
                final String path = cursor.getString(cursor.getColumnIndex("path"));
                final String name = cursor.getString(cursor.getColumnIndex("name"));
                // The stored name serves as both the part name and the file name.
                multipartEntityBuilder.addPart(name, new FileBody(new File(path), ContentType.create("image/jpeg", (Charset)null), name));
            } while (cursor.moveToNext());
        }
        cursor.close();
        new Request.POST(this._context, S6URL.reportDamage(), null, false, new Callback() {
            @Override
            public void success() {
                new Thread(() -> {
                    // The job id is the second colon-separated field, so "a:42:b" gives "42".
                    final String jobId = SubmitReport.this._reportInfo.split(":")[1];
                    // wait until no completed-reports fetch is running for this report
                    while (GetCompletedReports.GET_COMPLETED_REPORTS_IN_PROGRESS.contains(jobId)) {
                        try {
                            // Polls every 100 ms; an interrupt is printed and the loop keeps
                            // waiting.
                            Thread.sleep(100L);
                        }
                        catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    SubmitReport.this.finish(database);
                }).start();
            }
            
            @Override
            public void failure() {
                // Failure is reported through success with a null puuid, so callers tell the
                // outcomes apart by that argument.
                if (SubmitReport.this._callback != null) {
                    SubmitReport.this._callback.success(null, SubmitReport.this._count);
                }
            }
        }, multipartEntityBuilder.build()).execute();
    }
    
    /**
     * Sets sent to 1 on the report_info rows matching the puuid, then reports the puuid and count
     * to the callback.
     */
    public final void finish(final SQLiteDatabase sqLiteDatabase) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("sent", 1);
        sqLiteDatabase.update("report_info", contentValues, "puuid LIKE ?", new String[] { this._puuid });
        if (this._callback != null) {
            this._callback.success(this._puuid, this._count);
        }
    }
}
