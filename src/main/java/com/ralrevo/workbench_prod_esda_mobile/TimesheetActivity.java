package com.ralrevo.workbench_prod_esda_mobile;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.util.CollectionUtils;
import com.ralrevo.workbench_prod_esda_mobile.dao.TimesheetDao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists, adds and removes the timesheets of the job open on the map. Each change is kept in the
 * timesheets table and goes to the server through the request cache in one queue, so an add and a
 * later remove of the same timesheet arrive in that order. The queue is sent at once when it can
 * be; what fails stays cached for MainActivity's timer.
 */
public class TimesheetActivity extends Activity {

    public static final String QUEUE = "timesheets";

    // True while a request of the queue is on its way from here, so only one is sent at a time.
    public static boolean sSending = false;

    // Cache rows are written one at a time off the main thread, in the order they were made,
    // because addToCache may probe the network to make the URL absolute. The thread is a daemon
    // so an idle writer does not keep a process alive.
    public static final ExecutorService sCacheWriter = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "timesheet-cache");
            thread.setDaemon(true);
            return thread;
        }
    });

    public String username;

    public Job job;

    public TimesheetDao mTimesheetDao;

    public LinearLayout mList;

    public EditText mStart;

    public EditText mEnd;

    public final SimpleDateFormat mInputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    public final SimpleDateFormat mTimesheetFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Started from the map without extras: the job is the one the map has open.
        username = MainActivity.mUsername;
        job = MapActivity.job;

        if (username == null || job == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_timesheet);

        ((TextView) findViewById(R.id.timesheet_title)).setText(
                getString(R.string.timesheets_title, job._name != null ? job._name : job._id));

        mTimesheetDao = new TimesheetDao(EsdaDbHelper.getDatabase(this, MainActivity.CUST));
        mList = findViewById(R.id.timesheet_list);
        mStart = findViewById(R.id.timesheet_start);
        mEnd = findViewById(R.id.timesheet_end);

        mInputFormat.setLenient(false);
        String now = mInputFormat.format(new Date());
        mStart.setText(now);
        mEnd.setText(now);

        findViewById(R.id.timesheet_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTimesheet();
            }
        });

        showTimesheets();
        sendQueued();
    }

    /**
     * Stores a timesheet from the two times and queues it for the server.
     */
    public final void addTimesheet() {
        Date start;
        Date end;
        try {
            start = mInputFormat.parse(mStart.getText().toString().trim());
            end = mInputFormat.parse(mEnd.getText().toString().trim());
        } catch (ParseException e) {
            CollectionUtils.toast(this, getString(R.string.timesheet_invalid_time));
            return;
        }

        String uuid = UUID.randomUUID().toString();
        JSONObject timesheet = new JSONObject();
        try {
            timesheet.put("uuid", uuid);
            timesheet.put("jobid", job._id);
            timesheet.put("username", username);
            timesheet.put("start", mTimesheetFormat.format(start));
            timesheet.put("end", mTimesheetFormat.format(end));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        mTimesheetDao.addTimesheet(job._id, uuid, timesheet);
        queue(S6URL.addTimesheetEntry(), timesheet, "sent");
        showTimesheets();
    }

    /**
     * Queues the removal. The row stays, shown as being removed, until the server accepts it.
     */
    public final void removeTimesheet(JSONObject timesheet) {
        queue(S6URL.removeTimesheetEntry(), timesheet, "deleted");
    }

    /**
     * Adds a request to the cache queue; once the server accepts it, its SQL sets the given
     * column of the timesheet's row to 1. The cache keeps SQL as text only, so the values are
     * quoted into it.
     */
    private void queue(final String url, JSONObject timesheet, String column) {
        final Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("jobid", job._id);
        params.put("uuid", timesheet.optString("uuid"));
        params.put("timesheet", timesheet.toString());

        final String sql = "UPDATE timesheets SET " + column + " = 1 WHERE jobid = "
                + DatabaseUtils.sqlEscapeString(job._id) + " AND uuid = "
                + DatabaseUtils.sqlEscapeString(timesheet.optString("uuid"));

        final Context context = getApplicationContext();
        sCacheWriter.execute(new Runnable() {
            @Override
            public void run() {
                CollectionUtils.addToCache(context, url, params, null, QUEUE, sql);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed()) {
                            showTimesheets();
                        }
                        sendQueued();
                    }
                });
            }
        });
    }

    /**
     * Sends the oldest request of the queue and, when the server accepts it, removes it from the
     * cache, runs its SQL and goes on with the next. A failure leaves it cached for the timer.
     */
    public final void sendQueued() {
        if (sSending) {
            return;
        }

        final SQLiteDatabase db = EsdaDbHelper.getDatabase(getApplicationContext(), MainActivity.CUST);
        Cursor cursor = db.query("cached_request", new String[]{"rowid", "url", "data", "sql"}, "use_queue = ?",
                new String[]{QUEUE}, null, null, "time ASC, rowid ASC", "1");
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        final String rowid = cursor.getString(cursor.getColumnIndex("rowid"));
        String url = cursor.getString(cursor.getColumnIndex("url"));
        String data = cursor.getString(cursor.getColumnIndex("data"));
        final String sql = cursor.getString(cursor.getColumnIndex("sql"));
        cursor.close();

        Map<String, String> params = new HashMap<>();
        if (data != null) {
            try {
                params = CollectionUtils.jsonToMap(new JSONObject(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        sSending = true;
        new Request.POST(this, url, params, new Callback() {
            @Override
            public void success() {
                db.delete("cached_request", "rowid = ?", new String[]{rowid});
                if (!CollectionUtils.isNullOrEmpty(sql)) {
                    try {
                        db.execSQL(sql);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                sSending = false;
                if (!isDestroyed()) {
                    showTimesheets();
                }
                sendQueued();
            }

            @Override
            public void failure() {
                sSending = false;
            }
        }).execute();
    }

    /**
     * The uuids whose removal is still in the cache.
     */
    public final Set<String> getPendingRemovals() {
        Set<String> uuids = new HashSet<>();
        SQLiteDatabase db = EsdaDbHelper.getDatabase(getApplicationContext(), MainActivity.CUST);
        Cursor cursor = db.query("cached_request", new String[]{"data"}, "use_queue = ? AND url LIKE ?",
                new String[]{QUEUE, "%" + S6URL.removeTimesheetEntry()}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                try {
                    uuids.add(new JSONObject(cursor.getString(cursor.getColumnIndex("data"))).optString("uuid"));
                } catch (JSONException e) {
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return uuids;
    }

    /**
     * One row per timesheet of the job: its times and a remove button.
     */
    public final void showTimesheets() {
        mList.removeAllViews();

        JSONArray timesheets = mTimesheetDao.getTimesheets(job._id, null);
        Set<String> removing = getPendingRemovals();

        for (int i = 0; i < timesheets.length(); i++) {
            final JSONObject timesheet = timesheets.optJSONObject(i);
            if (timesheet == null) {
                continue;
            }
            String entry = getString(R.string.timesheet_entry,
                    timesheet.optString("start").replace('T', ' '), timesheet.optString("end").replace('T', ' '));

            TextView text = new TextView(this);
            text.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            Button remove = new Button(this, null, android.R.attr.buttonStyleSmall);
            remove.setText(R.string.timesheet_remove);
            remove.setTag(timesheet.optString("uuid"));

            if (removing.contains(timesheet.optString("uuid"))) {
                text.setText(getString(R.string.timesheet_removing, entry));
                remove.setEnabled(false);
            } else {
                text.setText(entry);
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setEnabled(false);
                        removeTimesheet(timesheet);
                    }
                });
            }

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.addView(text);
            row.addView(remove);
            mList.addView(row);
        }

        findViewById(R.id.timesheet_empty).setVisibility(timesheets.length() == 0 ? View.VISIBLE : View.GONE);
    }
}
