/*
 * Shows the signed-in user's assigned jobs, either as a table on this screen or by handing off to
 * MapActivity. LoadJobList fetches job XML from the server, and parseJobsXML turns it into Job
 * objects, dropping jobs completed on this device. onPostExecute then rewrites the job_information
 * rows, or falls back to them through loadJobsFromDB. buildJobList draws one row per job with a
 * download marker and, depending on job-type properties, a status spinner or action buttons.
 * Status changes go through ChangeStatus, which posts now or queues the request, and getJobStatus
 * prefers the local status while a change is queued.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.util.CollectionUtils;
import com.ralrevo.workbench_prod_esda_mobile.adapter.SpinnerArrayAdapter;
import com.ralrevo.workbench_prod_esda_mobile.dao.TimesheetDao;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class JoblistActivity extends Activity {

    /**
     * Set only in table mode and nulled in onDestroy, so every use checks for null before stopping
     * the refresh indicator.
     */
    public SwipeRefreshLayout mSwipeLayout;

    public TabLayout mTabLayout;

    public String username;

    /**
     * Starts from the property; onCreate replaces it with the MAP_BASED intent extra when present,
     * and the result decides whether LoadJobList opens the map or fills the table.
     */
    public boolean mapBased = S6Properties.getBoolean("ESDA.JobList.MapBased");

    /**
     * Assigned only when the table layout is inflated, so in map-based mode showProgress is handed
     * null.
     */
    public View mProgressView;

    /**
     * One fetch of the job list for one user; mMapBased is fixed at construction, so a reload can
     * target the map or the table regardless of the activity's own mapBased field.
     */
    class LoadJobList {

        public final String mUsername;

        public final boolean mMapBased;

        /**
         * Replaced by the parsed result when the response holds XML, and read later by
         * onPostExecute and by the download dismiss listener; stays empty when the request fails.
         */
        public ArrayList<Job> jobs = new ArrayList<>();

        public LoadJobList(String username, boolean mapBased) {
            mUsername = username;
            mMapBased = mapBased;
        }

        /**
         * Every outcome ends in onPostExecute with a three-way Boolean: null means no usable
         * response, true means at least one job was parsed, and false means XML arrived but
         * yielded no jobs.
         */
        public void execute() {

            showProgress(true);

            new Request.GET(JoblistActivity.this, S6URL.getJobs(mUsername), new Callback(){

                @Override
                public void success(Object response) {

                    String xml = response.toString();

                    // A body without the text xml anywhere is handled like a failed request, so
                    // the stored jobs are kept rather than replaced.
                    if (!xml.contains("xml")) {
                        // no xml returned
                        onPostExecute(null);
                    } else {

                        jobs = parseJobsXML(JoblistActivity.this, mUsername, xml);
                        // An empty list gives false rather than null; in map mode that still
                        // deletes the user's stored jobs, and in table mode it shows the no-jobs
                        // line.
                        onPostExecute(!jobs.isEmpty());

                    }
                }

                @Override
                public void failure() {
                    // A network failure reaches onPostExecute as null, the same as a response
                    // without XML.
                    LoadJobList.this.onPostExecute(null);
                }

            }, null).execute();
        }

        public void onPostExecute(Boolean success) {

            // The response can arrive after the activity has closed; returning here avoids
            // touching its views or starting another screen.
            if (isFinishing())
                return;

            showProgress(false);

            if (mSwipeLayout != null)
                mSwipeLayout.setRefreshing(false);

            // In map mode the stored jobs are rewritten only when the server answered (success not
            // null), and the map opens in every case, with this activity closing behind it.
            if (mMapBased) {

                if (success != null) {
                    // Deleting the user's rows first lets insertJobs write the fresh list, so
                    // job_information holds only what the server last sent.
                    EsdaDbHelper.getDatabase(getApplicationContext(), MainActivity.CUST).delete(
                            "job_information",
                            "user like ?",
                            new String[]{mUsername});

                    insertJobs(jobs, mUsername);

                    // The static flag is set before clearData starts; while it stays true, later
                    // refreshes skip the call.
                    if (!MapData._clearDataRunning) {
                        MapData._clearDataRunning = true;
                        MapData.clearData(getApplicationContext());
                    }
                }

                Intent intent = new Intent(JoblistActivity.this,
                        MapActivity.class);
                // Only the username goes to the map here, while a row tap in buildJobList also
                // passes the chosen Job.
                intent.putExtra("com.ralrevo.workbench_prod_esda_mobile.USERNAME", mUsername);
                startActivity(intent);
                finish();

            } else {

                TableLayout tl = findViewById(R.id.joblist);

                // null means the server could not be used, so the table is rebuilt from
                // job_information as it was last stored.
                if (success == null) {

                    Toast.makeText(JoblistActivity.this, getString(R.string.jobs_loaded_from_db),
                            Toast.LENGTH_SHORT).show();

                    loadJobsFromDB();
                } else if (success) {

                    // Pre download forms, jobdata, and tiles for each job
                    // create entries for each form,jobdata,and tile
                    final Set<Job> previouslyUnseenJobs = buildJobList(tl, jobs);

                    // With bulk loading on, the stored rows are replaced only once the download
                    // dialog is dismissed; with it off, they are replaced at once below.
                    if (S6Properties.getBoolean("ESDA.LoadAllData.Enabled", true)) {

                        CollectionUtils.downloadJobData(JoblistActivity.this,
                                previouslyUnseenJobs,
                                new DialogInterface.OnDismissListener() {
                                    // After the download dialog closes, the user's stored jobs are
                                    // replaced with this fetch's list and the map data clear
                                    // starts unless one is already marked running.
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // reinsert jobs
                                        EsdaDbHelper.getDatabase(getApplicationContext(),
                                                MainActivity.CUST)
                                                .delete(
                                                        "job_information",
                                                        "user like ?",
                                                        new String[]{
                                                                mUsername});

                                        insertJobs(jobs, mUsername);

                                        if (!MapData._clearDataRunning) {
                                            MapData._clearDataRunning = true;
                                            MapData.clearData(getApplicationContext());
                                        }
                                    }
                                }, new Callback() {
                                    @Override
                                    public void success(Object result) {
                                        // download the completed reports for this job
                                        Job job = (Job) result;
                                        // The callback's result is cast to Job, so whatever calls
                                        // it must pass the job it finished with.
                                        new GetCompletedReports(job, null).execute(
                                                getApplicationContext(), false);
                                    }
                                });

                        // nothing left to download, so fetch the completed reports directly
                        if (previouslyUnseenJobs.size() == 0) {
                            // Example: three jobs that all have green markers give an empty set,
                            // and GetCompletedReports then runs once for each of the three.
                            for (Job job : jobs) {
                                // download the completed reports for this job
                                new GetCompletedReports(job, null).execute(getApplicationContext(), false);
                            }
                        }

                    } else {

                        // reinsert jobs
                        EsdaDbHelper
                                .getDatabase(getApplicationContext(), MainActivity.CUST)
                                .delete("job_information",
                                        "user like ?",
                                        new String[]{mUsername});

                        insertJobs(jobs, mUsername);

                        if (!MapData._clearDataRunning) {
                            MapData._clearDataRunning = true;
                            MapData.clearData(getApplicationContext());
                        }
                    }

                } else {
                    // false: the XML held no job elements, every listed job was already completed
                    // locally, or parsing failed before the first job. The table shows one no-jobs
                    // line and the stored rows are left as they are.
                    tl.removeAllViews();

                    TextView tv = new TextView(JoblistActivity.this);
                    tv.setText(getString(R.string.no_assigned_jobs));
                    tl.addView(tv);
                }
            }
        }
    }

    /**
     * Reads the user's completed job ids and read-only job ids first, then walks the XML once and
     * creates a Job for each job start tag. The read-only flag is not taken from the XML but
     * carried over from the local job_information rows, so a job marked sent stays read-only after
     * a refresh. Any exception is printed and the jobs gathered so far are returned, so a
     * malformed document gives a partial or empty list instead of an error.
     */
    public static ArrayList<Job> parseJobsXML(Context context, String username, String xml) {

        ArrayList<Job> jobs = new ArrayList<>();

        try {
            SQLiteDatabase db = EsdaDbHelper.getDatabase(context, MainActivity.CUST);

            Cursor completedCursor = db.rawQuery("SELECT jobid FROM completed_jobs WHERE user like ?", new String[]{username});
            List<String> completedJobIds = new ArrayList<>();
            if (completedCursor.moveToFirst()) {
                do {
                    String id = completedCursor.getString(completedCursor.getColumnIndex("jobid"));
                    completedJobIds.add(id);
                } while (completedCursor.moveToNext());
            }
            completedCursor.close();

            Cursor readonlyCursor = db.rawQuery("SELECT id FROM job_information WHERE user like ? AND readonly = 1", new String[]{username});
            List<String> readonlyJobIds = new ArrayList<>();
            if (readonlyCursor.moveToFirst()) {
                do {
                    String id = readonlyCursor.getString(readonlyCursor.getColumnIndex("id"));
                    readonlyJobIds.add(id);
                } while (readonlyCursor.moveToNext());
            }
            readonlyCursor.close();

            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));

            String id, lat, lon, type, jobtype, name, key, datakey;
            boolean readonly;

            // When on, up to two extra name lines are appended after newlines; name A with
            // name_line2 B and no name_line3 gives A\nB, and missing extra lines are skipped.
            boolean multiLine = S6Properties.getBoolean("esda.joblist.multiline", false);

            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    if ("job".equals(parser.getName())) {

                        id = parser.getAttributeValue(null, "id");

                        // A job already completed on this device is dropped even if the server
                        // still lists it; an id of 42 present in completed_jobs never reaches the
                        // list.
                        if (completedJobIds.contains(id)) {
                            continue;
                        }

                        name = parser.getAttributeValue(null, "name");
                        if (multiLine) {

                            String name2 = parser.getAttributeValue(null, "name_line2");
                            String name3 = parser.getAttributeValue(null, "name_line3");
                            if (name2 != null) {
                                // If the name attribute itself is missing, Java string
                                // concatenation turns the null into the text null ahead of the
                                // extra line.
                                name += "\n" + name2;
                            }

                            if (name3 != null) {
                                name += "\n" + name3;
                            }
                        }

                        lat = parser.getAttributeValue(null, "lat");
                        lon = parser.getAttributeValue(null, "long");
                        type = parser.getAttributeValue(null, "type");
                        jobtype = parser.getAttributeValue(null, "jobtype");
                        // For server jobs the key always equals the id, as in loadJobsFromDB, so
                        // SharedPreferences flags keyed by _key follow the job id.
                        key = id;
                        datakey = parser.getAttributeValue(null, "datakey");

                        readonly = readonlyJobIds.contains(id);

                        jobs.add(new Job(id, lat, lon, type, jobtype, name, datakey, key, readonly));
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return jobs;
    }

    /**
     * Clears the table and adds a row plus a separator for each job. It also starts background
     * fetches: customer data and network trees when they are not cached (for one customer code
     * only), and, for job types that enable them, assigned features and uuids on every call.
     * Returns the jobs whose form or tiles are not yet marked downloaded, which onPostExecute
     * passes on for downloading.
     */
    public final Set<Job> buildJobList(TableLayout tl, ArrayList<Job> jobs) {

        tl.removeAllViews();

        // Download flags live in the SharedPreferences file named after the app_name string, under
        // the keys <key>_features and <datakey>_tiles.
        SharedPreferences sp = getApplicationContext().getSharedPreferences(
                getApplicationContext().getString(R.string.app_name), MODE_PRIVATE);

        // Captured by the status spinner and close-button listeners below, which write through it
        // when tapped later.
        final SQLiteDatabase db = EsdaDbHelper.getDatabase(getApplicationContext(), MainActivity.CUST);

        // jobs whose features or tiles have not been downloaded yet
        final Set<Job> jobsNotDownloaded = new HashSet<>();

        for (final Job job : jobs) {

            TableRow.LayoutParams params = new TableRow.LayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER_VERTICAL;

            TextView jobclick = new TextView(this);
            jobclick.setText(job._name);
            jobclick.setLayoutParams(params);

            // Tapping a name opens the map for that single job and closes the list.
            jobclick.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CollectionUtils.toast(JoblistActivity.this, getString(R.string.map_initializing));
                    Intent intent = new Intent(JoblistActivity.this,
                            MapActivity.class);
                    intent.putExtra("com.ralrevo.workbench_prod_esda_mobile.JOB", job);
                    intent.putExtra("com.ralrevo.workbench_prod_esda_mobile.USERNAME",
                            JoblistActivity.this.username);
                    startActivity(intent);
                    finish();
                }
            });

            TextView validClick = new TextView(this);
            validClick.setText("   ");
            validClick.setMaxHeight(20);
            // Job ids must parse as an int because the id becomes the marker's view id; a
            // non-numeric id throws NumberFormatException here.
            validClick.setId(Integer.parseInt(job._id));

            // A form counts as downloaded when its flag is set or the job type is declared
            // featureless.
            boolean formDownloaded = (sp.getBoolean(job._key
                    + "_features", false) || (S6Properties
                    .getBoolean("esda.jobtype." + job._jobtype
                            + ".featureless")));
            boolean tilesDownloaded = sp.getBoolean(job._datakey
                    + "_tiles", false);
            // When map tiles are disabled, the tile check always passes.
            tilesDownloaded = !S6Properties
                    .getBoolean("ESDA.maptiles.enabled", true)
                    || tilesDownloaded;

            // Marker colours: green when both parts are ready, amber when only the tiles are
            // missing, and red whenever the form is missing. For example, features flag true,
            // tiles flag false and tiles enabled give amber, and the job joins the returned set.
            if (!formDownloaded || !tilesDownloaded) {
                validClick.setBackgroundColor(Color
                        .parseColor((formDownloaded) ? "#FFCC00"
                                : "#CC0000"));
                jobsNotDownloaded.add(job);
            } else {
                validClick.setBackgroundColor(Color.parseColor("#00CC00"));
            }

            // pre-populate the cache with the job's customer data and network tree
            if ("ameren".equals(MainActivity.CUST)) {
                // Customer data is looked up in the data table under customerData plus the job id,
                // and it is requested only when no row with that key exists.
                String key = "customerData" + job._id;
                Cursor cursor = EsdaDbHelper.getDatabase(this, MainActivity.CUST).query(
                        "data", new String[]{"key"}, "key = ?", new String[]{key}, null, null, null);

                if (cursor.moveToFirst()) {
                    cursor.close();
                } else {
                    cursor.close();
                    new Request.GET(this, S6URL.getCustomerData(job._id), new 
                            CustomerDataCallback(this, key), null).execute();
                }
            }

            if ("ameren".equals(MainActivity.CUST)) {
                String jobid = job._id;

                // The same check applies to the network tree: a network_tree row for this job id
                // means it is present, otherwise a GET fetches it.
                Cursor cursor = EsdaDbHelper.getDatabase(this, MainActivity.CUST).query(
                        "network_tree",
                        new String[]{"jobid"},
                        "jobid = ?",
                        new String[]{jobid},
                        null,
                        null,
                        null
                );

                if (cursor.moveToFirst()) {
                    cursor.close();
                } else {
                    cursor.close();
                    new Request.GET(
                            this,
                            S6URL.getNetworkTreeForJobId(jobid),
                            new NetworkTreeCallback(this, jobid),
                            null).execute();
                }
            }

            // Unlike the two lookups above, these two requests have no cache check and are sent
            // every time the list is built.
            if (S6Properties.getBoolean("ESDA.jobtype." + job._jobtype + ".HasAssignedFeatures", false)) {

                // GET the features (and their uuids) assigned to this job
                final String jobid = job._id;
                new Request.GET(
                        this,
                        S6URL.getJobFeatures(jobid),
                        new AssignedFidsCallback(this, jobid),
                        null).execute();

                new Request.GET(
                        this,
                        S6URL.getJobFeatureUUIDs(jobid),
                        new AssignedUuidsCallback(this, jobid),
                        null).execute();
            }

            final TableRow tr = new TableRow(this);
            tr.setMinimumHeight(CollectionUtils.dpToPixels(this, 48));
            tr.setGravity(Gravity.CENTER_VERTICAL);

            tr.addView(jobclick);
            tr.addView(validClick);

            // Job types with status enabled get a spinner of the configured statuses instead of
            // the complete, unassign, send or accept buttons.
            if (S6Properties.getBoolean("ESDA.jobtype." + job._jobtype + ".Status.enabled")) {

                final String[] statuses = S6Properties.getArray("ESDA.jobtype." + job._jobtype + ".Statuses");

                TableRow.LayoutParams buttonParams = new TableRow.LayoutParams();
                buttonParams.width = TableRow.LayoutParams.MATCH_PARENT;
                buttonParams.height = TableRow.LayoutParams.WRAP_CONTENT;
                LinearLayout statusLayout = new LinearLayout(this);
                statusLayout.setGravity(Gravity.END);
                statusLayout.setLayoutParams(buttonParams);

                final CustomSpinner spinner = new CustomSpinner(this);
                // The minimum height is the name's text line height plus 12, converted through
                // dpToPixels.
                spinner.setMinimumHeight(CollectionUtils.dpToPixels(this, 12 + jobclick.getLineHeight()));
                spinner.setGravity(Gravity.END);

                final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, statuses);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                // Selections reach this listener from three sources: the spinner's first layout,
                // programmatic changes and the user. The tag holds the last accepted position as
                // an Integer, or the string initializing while a programmatic change is pending;
                // only user selections are saved and sent.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    // Shared with the cancel button below, which sets it again so that moving the
                    // spinner back to its old position is ignored once.
                    boolean initializing = true;

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        final String status = ((TextView) view).getText().toString();

                        // The first selection comes from setting up the spinner, not from the user.
                        if (initializing) {
                            initializing = false;
                            // Records the starting position so that a cancelled dialog can return
                            // to it.
                            spinner.setTag(spinner.getSelectedItemPosition());
                            return;
                        }

                        // Changing the status programmatically, as opposed to by user, assign a tag of "initializing"
                        // meaning that the change isn't from the user but is from the data source.
                        if ("initializing".equals(spinner.getTag())) {
                            spinner.setTag(spinner.getSelectedItemPosition());
                            return;
                        }

                        // Saved to job_status before any dialog or network call, so the chosen
                        // status is kept locally even without a connection.
                        ContentValues values = new ContentValues();
                        values.put("jobid", job._id);
                        values.put("status", status);
                        db.insertWithOnConflict("job_status", null, values, SQLiteDatabase.CONFLICT_REPLACE);

                        // A status may name a dialog through this job-type property; the dialog's
                        // form, title and endpoint then come from the esda.dialog.<name>
                        // properties.
                        String dialogName = S6Properties.get("ESDA.jobtype." + job._jobtype + ".Status." + status + ".ShowDialog");
                        if (dialogName != null) {

                            final String baseProp = "esda.dialog." + dialogName;
                            final String title = S6Properties.get(baseProp + ".title");
                            final S6DialogBuilder dialog = new S6DialogBuilder(JoblistActivity.this);

                            dialog.addFormFromProps(baseProp).setTitle(title).setCancelable(false)

                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Only an Integer tag, meaning a previously accepted
                                            // position, can be restored; while the tag reads
                                            // initializing the spinner is not moved.
                                            if (spinner.getTag() != null && CollectionUtils.isInteger(spinner.getTag().toString())) {
                                                initializing = true;
                                                spinner.setSelection(Integer.parseInt(spinner.getTag().toString()));
                                            }
                                        }
                                    })

                                    .setPositiveButton(R.string.complete, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            // Complete posts the form values plus the job id to
                                            // the configured endpoint, then sends the status
                                            // change itself, which reloads the list by default.
                                            String url = S6URL.service() + "/" + S6Properties.get(baseProp + ".endpoint");
                                            JSONObject json = dialog.getChildrenAsJSON();
                                            try {
                                                json.put("jobid", job._id);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            new Request.POST(JoblistActivity.this, url, CollectionUtils
                                                    .jsonToMap(json), true).execute();

                                            new ChangeStatus(username, job._id, status).execute();
                                            spinner.setTag(spinner.getSelectedItemPosition());
                                        }
                                    })

                            ;

                            try {
                                // A customer package may supply a JobStatus class with a
                                // (JoblistActivity, S6DialogBuilder, Job) constructor and a
                                // no-argument handle method, which then decides how the dialog is
                                // used. If any step throws, whether the class is missing or handle
                                // fails, the dialog is shown as built.
                                Class<?> jobStatusClass = Class.forName("com.ralrevo.workbench_prod_esda_mobile.cust." + MainActivity.CUST + ".JobStatus");
                                Constructor<?> constructor = jobStatusClass.getConstructor(JoblistActivity.class, S6DialogBuilder.class, Job.class);
                                Object jobStatus = constructor.newInstance(JoblistActivity.this, dialog, job);
                                Method handle = jobStatus.getClass().getMethod("handle");
                                handle.invoke(jobStatus);
                            } catch (Throwable t) {
                                dialog.show();
                            }

                        } else {
                            // A status without a dialog is sent straight away and the list reloads
                            // afterwards.
                            new ChangeStatus(username, job._id, status).execute();
                            spinner.setTag(spinner.getSelectedItemPosition());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                spinner.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
                    @Override
                    public void onSpinnerOpened(Spinner spinner) {
                    }

                    @Override
                    public void onSpinnerClosed(Spinner spinner) {
                    }
                });

                // set the current value of the Status based on what is in the database.  If missing, use first one.
                String[] columns = new String[]{"status"};
                String whereClause = "jobid = ?";
                String[] whereArgs = new String[]{job._id};
                // The starting value comes from the local row; a stored status that is not in the
                // configured list leaves the spinner where it is.
                Cursor cursor = db.query("job_status", columns, whereClause, whereArgs, null, null, null);
                if (cursor.moveToFirst()) {
                    String status = cursor.getString(cursor.getColumnIndex("status"));
                    int pos = adapter.getPosition(status);
                    if (pos > -1 && !status.equals(spinner.getSelectedItem())) {
                        spinner.setSelection(pos);
                    }
                }
                cursor.close();

                // The server status then overrides it. The initializing tag marks that change, so
                // the listener stores the new position without writing or sending anything. When a
                // change for this job is still queued, getJobStatus replies with the local status
                // instead.
                getJobStatus(job._id, new Callback() {
                    @Override
                    public void success(Object o) {
                        int pos = adapter.getPosition(o.toString());
                        if (pos > -1 && !o.equals(spinner.getSelectedItem())) {
                            // Changing it programmatically, give it the tag of "initializing" which means it's
                            // assigning the value, not the user, so we can ignore it.
                            spinner.setTag("initializing");
                            spinner.setSelection(pos);
                        }
                    }
                });

                statusLayout.addView(spinner);
                tr.addView(statusLayout);
            } else {

                // Without a status spinner the row gets a container of buttons; complete is built
                // first because the send, accept and plain branches all reuse it.
                final Button complete = new Button(this, null,
                        android.R.attr.buttonStyleSmall);
                complete.setTextSize(10);
                // In drilldown self-assignment mode this button only deletes the job's local row
                // and redraws from the database; nothing is sent to the server.
                if (S6Properties.getBoolean("ESDA.TMG.selfassignment.drilldown", false)) {
                    complete.setText(R.string.close);
                    complete.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            db.delete("job_information", "id = ?", new String[]{job._id});
                            loadJobsFromDB();
                        }
                    });
                } else {
                    // The title and button text resolve in order: job-type property, then global
                    // property, then the string resource.
                    final String title = S6Properties.get("esda.jobtype." + job._jobtype + ".dialog.completejob.title", S6Properties.get("esda.dialog.completejob.title", getString(R.string.complete_job_confirm)));
                    final String button = S6Properties.get("esda.jobtype." + job._jobtype + ".dialog.completejob.button", S6Properties.get("esda.dialog.completejob.button", getString(R.string.complete)));
                    complete.setText(button);
                    complete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(JoblistActivity.this);
                            builder.setTitle(title);
                            builder.setMessage(job._name + " (" + job._id + ")");

                            builder.setPositiveButton(button, new AlertDialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // completeJob can still refuse with a toast if the report or
                                    // timesheet checks fail.
                                    completeJob(job, username, false);
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, null);
                            builder.show();
                        }
                    });
                }

                final Button unassign = new Button(this, null, android.R.attr.buttonStyleSmall);
                unassign.setText(R.string.unassign);
                unassign.setTextSize(10);
                unassign.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(JoblistActivity.this);
                        builder.setTitle(getString(R.string.unassign_job_confirm));
                        builder.setMessage(job._name + " (" + job._id + ")");
                        builder.setPositiveButton(R.string.unassign, new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Unassigning goes through the same path as completing, with the
                                // same report and timesheet checks; only the flag differs.
                                completeJob(job, username, true);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.show();
                    }
                });

                final LinearLayout container = new LinearLayout(this);
                container.setGravity(Gravity.END);
                // Reuses the name's layout params: wrap content, centred vertically.
                container.setLayoutParams(params);

                if (S6Properties.getBoolean("ESDA.jobtype." + job._jobtype + ".joblist.showunassignbutton")) {
                    container.addView(unassign);
                }

                // Defaults to true when the property is unset.
                final boolean showCompleteButton = S6Properties.getBoolean("ESDA.jobtype." + job._jobtype + ".joblist.showcompletebutton", true);
                // Send mode: the row starts with only the send button, and complete appears once
                // the job is marked sent, either by tapping send or by the status check below.
                if (S6Properties.getBoolean("ESDA.jobtype." + job._jobtype + ".joblist.showsendbutton")) {

                    final Button send = new Button(this, null, android.R.attr.buttonStyleSmall);
                    send.setText(R.string.send);
                    send.setTextSize(10);
                    send.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Marks the job read-only and records status send locally before the
                            // request, then asks ChangeStatus not to reload and to hold the update
                            // back while reports for the job are still pending.
                            setSent(job, true);
                            container.removeView(send);
                            if (showCompleteButton) {
                                container.addView(complete);
                            }
                            new ChangeStatus(
                                    username,
                                    job._id,
                                    "send").execute(false, true, null);
                        }
                    });
                    container.addView(send);

                    // The getParent checks keep a button that is already in the container from
                    // being added again, which addView would reject with an exception.
                    getJobStatus(job._id, new Callback() {

                        @Override
                        public void success(Object result) {
                            if ("send".equals(result)) {
                                setSent(job, true);
                                container.removeView(send);
                                if (showCompleteButton && complete.getParent() == null) {
                                    container.addView(complete);
                                }
                            } else {
                                // Any other server status, null included, turns the job back to
                                // not sent: read-only is cleared, complete is removed and send is
                                // restored.
                                setSent(job, false);
                                container.removeView(complete);
                                if (send.getParent() == null) {
                                    container.addView(send);
                                }
                            }
                        }

                        @Override
                        public void failure() {
                            // On failure, only a locally stored send status changes the buttons;
                            // otherwise the initial send button stays.
                            if ("send".equals(getJobStatusFromDb(job._id))) {
                                container.removeView(send);
                                if (showCompleteButton && complete.getParent() == null) {
                                    container.addView(complete);
                                }
                            }
                        }
                    });

                } else if (S6Properties.getBoolean("ESDA.jobtype." + job._jobtype + ".joblist.useacceptbutton")) {

                    final Button accept = new Button(this, null, android.R.attr.buttonStyleSmall);
                    accept.setText(R.string.accept);
                    accept.setTextSize(10);
                    // Because a callback is passed, ChangeStatus applies no reload of its own;
                    // AcceptJobCallback receives the outcome.
                    accept.setOnClickListener(v -> new ChangeStatus(username, job._id, "active").execute(true, false, new AcceptJobCallback(this, job)));

                    final Button unaccept = new Button(this, null, android.R.attr.buttonStyleSmall);
                    unaccept.setText(R.string.unaccept);
                    unaccept.setTextSize(10);
                    unaccept.setOnClickListener(v -> {
                        S6DialogBuilder builder = new S6DialogBuilder(JoblistActivity.this);
                        AlertDialog dialog = builder.addFormFromProps("esda.dialog.unaccept_job")
                                .setTitle(S6Properties.get("esda.dialog.unaccept_job.title"))
                                .setPositiveButton(R.string.done, null)
                                .show();
                        // The positive button's listener is replaced after show, so tapping it
                        // with no reason only shows a toast and the dialog stays open; on success
                        // the dialog is dismissed by hand. For example, the reason weather is
                        // stored and sent as unaccept:weather, and the job becomes read-only.
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v2 -> {
                            JSONObject object = builder.getChildrenAsJSON();
                            String reason = object.optString("reason");
                            if (CollectionUtils.isNullOrEmpty(reason)) {
                                CollectionUtils.toast(JoblistActivity.this, getString(R.string.please_select_reason));
                            } else {
                                setJobStatus(job, "unaccept:" + reason, true);
                                new ChangeStatus(username, job._id, "unaccept:" + reason).execute();
                                dialog.dismiss();
                            }
                        });
                    });

                    // The row starts with no accept buttons; this call decides which appear and
                    // stores the status locally, read-only for anything except active
                    // (case-insensitive). A null result stores null and hides all three buttons.
                    getJobStatus(job._id, new Callback() {
                        @Override
                        public void success(Object result) {
                            String status = result != null ? result.toString() : null;
                            updateAcceptButtons(status, container, complete, accept, unaccept, showCompleteButton);
                            setJobStatus(job, status, !"active".equalsIgnoreCase(status));
                        }

                        @Override
                        public void failure() {
                            String status = getJobStatusFromDb(job._id);
                            updateAcceptButtons(status, container, complete, accept, unaccept, showCompleteButton);
                            setJobStatus(job, status, !"active".equalsIgnoreCase(status));
                        }
                    });

                } else if (showCompleteButton) {
                    // Plain mode shows complete alone, unless the job type hides it.
                    container.addView(complete);
                }

                tr.addView(container);
            }

            tl.addView(tr);

            // Each row is followed by a 2 dp light grey divider, so the table holds two children
            // per job.
            View view = new View(this);
            LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, CollectionUtils.dpToPixels(this, 2));
            view.setLayoutParams(viewLayoutParams);
            view.setBackgroundColor(Color.LTGRAY);
            tl.addView(view);
        }

        // Stops the pull-to-refresh indicator that a swipe started; loadJobsFromDB relies on this
        // when it finds jobs.
        if (mSwipeLayout != null) {
            mSwipeLayout.setRefreshing(false);
        }

        return jobsNotDownloaded;
    }

    /**
     * Arranges the accept-mode buttons from a status compared case-insensitively. accept shows
     * accept and removes complete; active adds unaccept and, if allowed, complete; anything else,
     * including null, removes all three. Buttons not named in a branch keep their current place in
     * the container.
     */
    public final void updateAcceptButtons(
            String status,
            LinearLayout container,
            Button complete,
            Button accept,
            Button unaccept,
            boolean showCompleteButton) {

        if ("accept".equalsIgnoreCase(status)) {

            container.removeView(complete);
            if (accept.getParent() == null) {
                container.addView(accept);
            }

        } else if ("active".equalsIgnoreCase(status)) {

            if (unaccept.getParent() == null) {
                container.addView(unaccept);
            }
            if (showCompleteButton && complete.getParent() == null) {
                container.addView(complete);
            }

        } else {
            container.removeView(complete);
            container.removeView(accept);
            container.removeView(unaccept);
        }
    }

    /**
     * Resets every drilldown button whose parent field (its map value) equals startId to its label
     * property, then recurses with that button's own field to clear the chain below. For example,
     * if C hangs off B and B off A, clearDrilldowns(A) resets B and then C. The parent links must
     * not form a loop, or the recursion never ends.
     */
    public final void clearDrilldowns(String startId, HashMap<Button,String> buttons) {

        for (Button button : buttons.keySet()) {
            if (startId.equals(buttons.get(button))) {
                // The field name is read from the button's tag under R.string.field; a button
                // without that tag throws here.
                String field = button.getTag(R.string.field).toString();
                String propName = "ESDA.TMG.selfassignment.drilldown.field." + field + ".label";
                button.setText(S6Properties.get(propName));
                clearDrilldowns(field, buttons);
            }
        }
    }

    /**
     * Updates both the stored row and the in-memory Job so later reads agree. Marking a job sent
     * also records status send, while clearing the flag leaves its job_status row unchanged.
     */
    public final void setSent(final Job job, boolean isSent) {
        ContentValues values = new ContentValues();
        values.put("readonly", isSent);

        SQLiteDatabase db = EsdaDbHelper.getDatabase(this, MainActivity.CUST);
        db.update("job_information", values, "id = ?", new String[]{job._id});
        job._readonly = isSent;

        if (isSent) {
            ContentValues statusValues = new ContentValues();
            statusValues.put("jobid", job._id);
            statusValues.put("status", "send");
            db.insertWithOnConflict("job_status", null, statusValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Like setSent, but always records the given status, which may be null.
     */
    public final void setJobStatus(final Job job, String status, boolean readonly) {

        ContentValues values = new ContentValues();
        values.put("readonly", readonly);

        SQLiteDatabase db = EsdaDbHelper.getDatabase(this, MainActivity.CUST);
        db.update("job_information", values, "id = ?", new String[]{job._id});
        job._readonly = readonly;

        ContentValues statusValues = new ContentValues();
        statusValues.put("jobid", job._id);
        statusValues.put("status", status);
        db.insertWithOnConflict("job_status", null, statusValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Runs the local checks first and stops with a toast at the first one that fails; only then
     * does it send the optional completed status and start CompleteJob, whose success reloads the
     * list in table mode.
     */
    public final void completeJob(final Job job, final String username, boolean isUnassign) {

        SQLiteDatabase db = EsdaDbHelper.getDatabase(this, MainActivity.CUST);

        // If specified, make sure they have at least one report for this job
        boolean requireReportsCompleted = S6Properties.getBoolean("esda." + job._jobtype + ".completejob.requirereportssent",
                S6Properties.getBoolean("esda.completejob.requirereportssent", true));
        // The job-type setting takes precedence over the global one, which defaults to true. Any
        // report_info row for the job, sent or not, passes the check, and zero rows stops
        // completion.
        if (requireReportsCompleted) {
            String where = "jobid = ?";
            String[] args = new String[]{job._id};
            Cursor cursor = db.rawQuery("SELECT count(*) AS count FROM report_info WHERE " + where, args);
            int count = 0;
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }
            cursor.close();
            if (count == 0) {
                CollectionUtils.toast(JoblistActivity.this, getString(R.string.error_complete_job));
                return;
            }
        }

        // If specified, make sure they have at least one complete timesheet for this job
        boolean timesheetEnabled = S6Properties.getBoolean("esda." + job._jobtype + ".timesheet.enabled",
                S6Properties.getBoolean("esda.timesheet.enabled", true));
        // At least one timesheet for the job must pass validateTimesheet, and a null array counts
        // as none. For example, two timesheets where only the second validates still pass.
        if (timesheetEnabled) {
            TimesheetDao timesheetDao = new TimesheetDao(db);
            JSONArray timesheets = timesheetDao.getTimesheets(job._id, null);
            boolean hasValidTimesheet = false;
            if (timesheets != null) {
                for (int i = 0; i < timesheets.length(); i++) {
                    JSONObject timesheet = timesheets.optJSONObject(i);
                    if (timesheetDao.validateTimesheet(timesheet)) {
                        hasValidTimesheet = true;
                        break;
                    }
                }
            }
            if (!hasValidTimesheet) {
                CollectionUtils.toast(JoblistActivity.this, getString(R.string.error_complete_job_timesheet));
                return;
            }
        }

        // Accept-mode job types first send completed with no reload and no pending-report hold;
        // the default callback queues the post in the cache if it fails.
        boolean onCompleteSetStatus = S6Properties.getBoolean("ESDA.jobtype." + job._jobtype + ".joblist.useacceptbutton");
        if (onCompleteSetStatus) {
            // if we're about to complete it, we really want it to be 'completed'
            new ChangeStatus(username, job._id, "completed").execute(false, false, null);
        }

        // Whatever mode the list was opened in, success reloads it with mapBased false, so the
        // table is rebuilt.
        new CompleteJob(this, job, username, isUnassign, new Callback() {
            @Override
            public void success() {
                new LoadJobList(username, false).execute();
            }

        }).execute();
    }

    public void loadJobList(String username) {
        new LoadJobList(username, false).execute();
    }

    /**
     * Rebuilds the table from job_information for the current username, leaving out jobs listed in
     * completed_jobs, and carries the stored jobdata column into each Job. When no row matches, it
     * shows the no-jobs line and stops the refresh indicator itself, because buildJobList is not
     * reached.
     */
    public final void loadJobsFromDB() {

        TableLayout tl = findViewById(R.id.joblist);

        SQLiteDatabase db = EsdaDbHelper.getDatabase(getApplicationContext(),
                MainActivity.CUST);

        String query = "SELECT * FROM job_information WHERE user LIKE ? AND id NOT IN (SELECT jobid FROM completed_jobs WHERE user LIKE ?)";
        Cursor cursor = db.rawQuery(query, new String[]{username, username});

        if (cursor.moveToFirst()) {

            ArrayList<Job> jobs = new ArrayList<>();

            do {
                String id = cursor.getString(cursor
                        .getColumnIndex("id"));
                String lat = cursor
                        .getString(cursor.getColumnIndex("lat"));
                String lon = cursor.getString(cursor
                        .getColumnIndex("long"));
                String type = cursor.getString(cursor
                        .getColumnIndex("type"));
                String jobtype = cursor.getString(cursor
                        .getColumnIndex("jobtype"));
                String name = cursor.getString(cursor
                        .getColumnIndex("name"));
                String key = cursor.getString(cursor
                        .getColumnIndex("datakey"));
                String textDetail = cursor.getString(cursor
                        .getColumnIndex("jobdata"));
                boolean readonly = (cursor.getInt(cursor.getColumnIndex("readonly")) == 1);
                // The datakey column fills the datakey slot and the id doubles as key, matching
                // how parseJobsXML builds jobs.
                jobs.add(new Job(id, lat, lon, type, jobtype, name, key, id, textDetail, readonly));
            } while (cursor.moveToNext());

            buildJobList(tl, jobs);
        } else {
            tl.removeAllViews();

            if (mSwipeLayout != null) {
                mSwipeLayout.setRefreshing(false);
            }

            TextView tv = new TextView(this);
            tv.setText(getString(R.string.no_assigned_jobs));
            tl.addView(tv);
        }
        cursor.close();
    }

    /**
     * Inserts all the jobs inside one transaction so they commit together. The ContentValues
     * object is reused, and every column is set again for each job, so no value carries over from
     * the previous one. db.insert returns -1 instead of throwing when a row is rejected; the
     * callers delete the user's rows beforehand.
     */
    public final void insertJobs(ArrayList<Job> jobs, String username) {

        ContentValues values = new ContentValues();

        SQLiteDatabase db = EsdaDbHelper.getDatabase(getApplicationContext(),
                MainActivity.CUST);
        db.beginTransaction();
        for (Job job : jobs) {

            values.put("user", username);
            values.put("datakey", job._datakey);
            values.put("id", job._id);
            values.put("lat", job._lat);
            values.put("long", job._lon);
            values.put("name", job._name);
            values.put("type", job._type);
            values.put("jobtype", job._jobtype);
            values.put("jobdata", job._jobdata);
            // The Boolean is stored by SQLite as 1 or 0, and loadJobsFromDB reads it back by
            // comparing with 1.
            values.put("readonly", job._readonly);

            db.insert("job_information", null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public final void insertJobs(Job job, String username) {

        ArrayList<Job> jobs = new ArrayList<Job>();
        jobs.add(job);

        insertJobs(jobs, username);
    }

    /**
     * Holds the username, job id and status as the POST parameters of one status change.
     */
    private class ChangeStatus {

        public final Map<String, String> _params;

        public ChangeStatus(String username, String jobId, String status) {

            Map<String, String> params = new HashMap<String, String>();
            params.put("username", username);
            params.put("jobid", jobId);
            params.put("status", status);

            _params = params;
        }

        public void execute() {
            execute(true, false, null);
        }

        /**
         * There are two paths. A send status for a job that still has reports pending is not
         * posted but queued in the offline cache, so it goes out later; any other change is posted
         * now. A caller's callback replaces the default one, and reload is then not applied here;
         * the default callback reloads on success, and on failure it also queues the request.
         */
        public void execute(final boolean reload, boolean isSend, Callback c) {

            final String jobId = _params.get("jobid");

            if (isSend && CollectionUtils.jobHasReportsPending(JoblistActivity.this, jobId)) {
                // The cache URL is getBase plus setJobStatus; getJobStatus looks for exactly that
                // string to detect queued changes.
                CollectionUtils.addToCache(JoblistActivity.this, S6URL.getBase() + S6URL.setJobStatus(), _params, jobId, null, null);
                if (reload) {
                    new LoadJobList(username, false).execute();
                }
            } else {

                // NOT PENDING REPORTS, COMMENCE WITH NORMAL UPDATE
                if (c == null) {
                    c = new Callback() {
                        @Override
                        public void success() {
                            if (reload) {
                                new LoadJobList(username, false).execute();
                            }
                        }

                        @Override
                        public void failure() {
                            CollectionUtils.addToCache(JoblistActivity.this, S6URL.getBase() + S6URL.setJobStatus(), _params, jobId, null, null);
                            if (reload) {
                                new LoadJobList(username, false).execute();
                            }
                        }
                    };
                }

                new Request.POST(JoblistActivity.this, S6URL.setJobStatus(), _params, c).execute();
            }
        }
    }

    /**
     * Returns the first stored status for the job, or null when there is none.
     */
    public final String getJobStatusFromDb(String jobId) {
        SQLiteDatabase db = EsdaDbHelper.getDatabase(JoblistActivity.this, MainActivity.CUST);
        String status = null;
        Cursor cursor = db.query("job_status", new String[]{"status"}, "jobid = ?", new String[]{jobId}, null, null, null);
        if (cursor.moveToFirst()) {
            status = cursor.getString(cursor.getColumnIndex("status"));
        }
        cursor.close();
        return status;
    }

    /**
     * Decides where a job's status comes from. If any cached_request row for the status URL
     * carries this job id in its JSON data, a change is still queued, and the callback gets the
     * local status at once. Otherwise the server is asked and the callback runs with its response
     * or failure. For example, queued data with jobid 7 makes getJobStatus(7) answer locally,
     * while getJobStatus(8) goes to the network. Rows whose data is not valid JSON are skipped,
     * and an empty id always goes to the server.
     */
    public final void getJobStatus(final String jobId, final Callback c) {
        SQLiteDatabase db = EsdaDbHelper.getDatabase(JoblistActivity.this, MainActivity.CUST);
        boolean pendingUpdate = false;
        Cursor cursor = db.query("cached_request", null, "url = ?", new String[]{S6URL.getBase() + S6URL.setJobStatus()}, null, null, null);
        if (!CollectionUtils.isNullOrEmpty(jobId) && cursor.moveToFirst()) {
            do {
                try {
                    JSONObject json = new JSONObject(cursor.getString(cursor.getColumnIndex("data")));
                    if (jobId.equals(json.optString("jobid"))) {
                        pendingUpdate = true;
                        break;
                    }
                } catch (JSONException e) {
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        if (pendingUpdate) {
            // A status update for this job is still cached, so use the local status instead of asking the server
            if (c != null) {
                c.success(getJobStatusFromDb(jobId));
            }
        } else {
            new Request.GET(JoblistActivity.this, S6URL.getJobStatus(jobId), c, null).execute();
        }
    }

    /**
     * Without a username from MainActivity nothing is built, and only the location prompt runs. In
     * map-based mode no layout is inflated, and LoadJobList runs at once and opens the map. In
     * table mode the layout, tabs, buttons and self-assign helper are set up, and the jobs come
     * from the server, or from the database when drilldown self-assignment is on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Taken from MainActivity's static field, not from the intent.
        username = MainActivity.mUsername;

        if (username != null) {

            final boolean useDrilldown = S6Properties.getBoolean("ESDA.TMG.selfassignment.drilldown");

            String mapBasedExtra = getIntent().getStringExtra("com.ralrevo.workbench_prod_esda_mobile.MAP_BASED");
            // Boolean.parseBoolean returns true only for true in any letter case, so any other
            // value in the extra means table mode and also reveals the map toggle below.
            this.mapBased = ((mapBasedExtra != null) ? Boolean.parseBoolean(mapBasedExtra) : this.mapBased);

            if (!this.mapBased) {
                setContentView(R.layout.activity_joblist);

                mProgressView = findViewById(R.id.joblist_progress);

                // The refresh-button and self-assign settings are keyed by environment name.
                if (S6Properties.getBoolean("esda." + MainActivity.environment.name() + ".joblist.showdatarefreshbutton")) {
                    findViewById(R.id.refreshMaps).setVisibility(View.VISIBLE);
                }

                if (useDrilldown) {
                    findViewById(R.id.drilldown).setVisibility(View.VISIBLE);
                    findViewById(R.id.add_job).setVisibility(View.INVISIBLE);
                    // Drilldown mode reads only stored jobs; the server fetch at the end of
                    // onCreate is skipped for it.
                    loadJobsFromDB();
                }

                String joblistTitle = S6Properties.get("esda.joblist.title");
                if (joblistTitle != null) {
                    TextView titleText = findViewById(R.id.joblist_title);
                    titleText.setText(joblistTitle);
                }

                // An unset property reads as true here, so the button stays visible unless the
                // property is set to something other than true.
                boolean showAssignButton = Boolean.parseBoolean(S6Properties.get("ESDA." + MainActivity.environment.name() + ".joblist.showselfassignbutton", "true"));
                if (!showAssignButton) {
                    findViewById(R.id.add_job).setVisibility(View.INVISIBLE);
                }

                // The toggle appears only when the caller passed MAP_BASED; it reloads the list in
                // map mode, which ends by opening the map.
                if (mapBasedExtra != null) {
                    ImageButton mapButton = findViewById(R.id.mapbased_joblist);
                    mapButton.setVisibility(View.VISIBLE);
                    mapButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new LoadJobList(username, true).execute();
                        }
                    });
                }

                mTabLayout = findViewById(R.id.joblist_tab_layout);
                mTabLayout.addTab(mTabLayout.newTab().setText(R.string.jobs).setTag("job_list"));
                mTabLayout.addTab(mTabLayout.newTab().setText(R.string.reports).setTag("reports"));

                if (S6Properties.getBoolean("esda.joblist.userstatus.enabled")) {
                    mTabLayout.addTab(mTabLayout.newTab().setText(R.string.status).setTag("user_status"));
                }

                mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // The tab tag chooses the panel; every tab added above has a tag, so
                        // getTag is not null here.
                        switch (tab.getTag().toString()) {
                            case "job_list":
                                showJobList();
                                break;
                            case "reports":
                                showReportList();
                                break;
                            case "user_status":
                                showUserStatus();
                                break;
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }
                });

                // A swipe-down triggers JobListRefreshListener; buildJobList and onPostExecute
                // stop the indicator afterwards.
                mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.container_scroll_view);
                mSwipeLayout.setOnRefreshListener(new JobListRefreshListener(this));

                ((Button) findViewById(R.id.logout_button)).setOnClickListener(new LogoutButtonListener(this));

                // Allow the customer to provide their own SelfAssign subclass.
                SelfAssign assignDialog = null;
                try {
                    // A customer package may provide a SelfAssign subclass with a
                    // (JoblistActivity, String) constructor; any failure to find or build it falls
                    // through to the catch.
                    Class<? extends SelfAssign> selfAssignClass = Class.forName("com.ralrevo.workbench_prod_esda_mobile.cust." + 
                            MainActivity.CUST + ".SelfAssign").asSubclass(SelfAssign.class);
                    Constructor<? extends SelfAssign> constructor = selfAssignClass.getConstructor(JoblistActivity.class,
                            String.class);
                    assignDialog = constructor.newInstance(this, username);
                } catch (Throwable t) {
                    // Default assignment class.  This may not be what everyone uses so they
                    // can extend this class to fit their needs.
                    assignDialog = new DefaultSelfAssign(this, username);
                }

                final SelfAssign selfAssign = assignDialog;

                ((Button) findViewById(R.id.add_job)).setOnClickListener(new AddJobButtonListener(this, selfAssign));

                ((Button) findViewById(R.id.drilldown)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selfAssign.getDrilldown().show();
                    }
                });

                ((Button) findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

            }

            // Skipped whenever drilldown is on, in either mode; in table mode with drilldown,
            // loadJobsFromDB has already filled the table.
            if (!useDrilldown) {
                new LoadJobList(username, this.mapBased).execute();
            }
        }

        // Runs even when no username is set.
        CollectionUtils.promptLocationEnabled(this);
    }

    /**
     * Clearing these fields means late callbacks see null; LoadJobList checks isFinishing and null
     * before touching the refresh layout.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mSwipeLayout = null;
        mTabLayout = null;
        mProgressView = null;
        username = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 0 with the first permission granted starts the location service for
        // the current user.
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            LocationManager.Instantiator.INSTANCE.instance.startService(this, username, MainActivity.CUST);
        }
    }

    /**
     * Unused: network_tree has no data column, so this stores nothing; NetworkTreeCallback stores
     * the trees and AssignedFidsCallback and AssignedUuidsCallback the assigned features.
     */
    class CallbackDataIsReady extends Callback {
        private final String _id;

        public CallbackDataIsReady(String id) {
            _id = id;
        }

        @Override
        public void success(Object result) {
            SQLiteDatabase db = EsdaDbHelper.getDatabase(JoblistActivity.this, MainActivity.CUST);
            ContentValues cv = new ContentValues();
            cv.put("jobid", _id);
            cv.put("data", result.toString());
            db.insertWithOnConflict("network_tree", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }

        @Override
        public void failure() {
        }
    }

    /**
     * Unused: the data table has no data column, so this stores nothing; CustomerDataCallback
     * stores customer data under its cache key.
     */
    class CallbackCustomerDataIsReady extends Callback {
        private final String _key;

        public CallbackCustomerDataIsReady(String key) {
            _key = key;
        }

        @Override
        public void success(Object result) {
            SQLiteDatabase db = EsdaDbHelper.getDatabase(JoblistActivity.this, MainActivity.CUST);
            ContentValues cv = new ContentValues();
            cv.put("key", _key);
            cv.put("data", result.toString());
            db.insertWithOnConflict("data", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }

        @Override
        public void failure() {
        }
    }

    /**
     * Asks for confirmation with environment-specific title and message properties, falling back
     * to string resources; the dialog cannot be cancelled, so one button must be chosen. On
     * confirm, all map data is cleared behind a progress dialog, and the job list reloads in the
     * current mode once clearing reports success.
     */
    public void refreshMapData(View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String confirmationPrefix = "esda." + MainActivity.environment.name()
                + ".joblist.datarefresh.confirmation.";

        String title = S6Properties.get(confirmationPrefix + "title",
                getString(R.string.please_confirm));
        builder.setTitle(title);

        String message = S6Properties.get(confirmationPrefix + "message",
                getString(R.string.refresh_map_data_confirm));
        builder.setMessage(message);

        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final SimpleProgressDialog progress = new SimpleProgressDialog(
                        JoblistActivity.this, getString(R.string.clearing_data));
                progress.show();
                final Callback callback = new Callback() {
                    @Override
                    public void success() {
                        new LoadJobList(username, mapBased).execute();
                        progress.dismiss();
                    }
                };

                MapData.clearAllData(JoblistActivity.this, callback);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Rebuilds the reports tab from the database on every call: the user's reports with a
     * completed_reports time in the last 30 days, joined to the job name and, when present, the
     * feature's description and attributes. Sent reports come first, newest first within each
     * group.
     */
    private void showReportList() {
        findViewById(R.id.joblist_layout).setVisibility(View.GONE);
        findViewById(R.id.userstatus_layout).setVisibility(View.GONE);
        findViewById(R.id.reportlist_layout).setVisibility(View.VISIBLE);

        Cursor cursor = EsdaDbHelper.getDatabase(getApplicationContext(), MainActivity.CUST).rawQuery(
                "SELECT sent,i.name AS name,f.description AS description,c.time,f.attr AS attr,r.puuid AS puuid FROM report_info r JOIN completed_reports c ON r.puuid = c.puuid JOIN job_information i ON i.id = r.jobid LEFT JOIN map_features f ON f.fid = c.fid WHERE r.user LIKE ? AND c.time > datetime('now', '-30 days') ORDER BY sent DESC, c.time DESC",
                new String[]{username});

        final ScrollView scrollView = findViewById(R.id.reportlist_scroll);
        TableLayout tl = findViewById(R.id.reportlist);
        tl.removeAllViews();

        if (cursor.moveToFirst()) {
            do {
                // null when the feature has no attributes or no ticket flags
                Boolean isSclTicket = null;
                try {
                    JSONObject attr = new JSONObject(cursor.getString(cursor.getColumnIndex("attr")));
                    // A missing attr or a missing flag leaves the value null, except that a true
                    // lfsw short-circuits before lfsw_container is read. For example, {lfsw:false}
                    // with no lfsw_container throws, and the value stays null.
                    isSclTicket = attr.getBoolean("lfsw") || attr.getBoolean("lfsw_container");
                } catch (JSONException | NullPointerException e) {
                }

                String name = cursor.getString(cursor.getColumnIndex("name"));
                String description = cursor.getString(cursor.getColumnIndex("description"));

                StringBuilder text = new StringBuilder();
                if (name != null) {
                    // Only the first line of a multi-line job name is shown; the name Main
                    // St\nUnit 4 with the description Pole gives Main St - Pole.
                    text.append(name.split("\n")[0]);
                }
                if (Boolean.TRUE.equals(isSclTicket)) {
                    // The prefix goes at the front so it comes before the name, and the contains
                    // check below colours such labels red.
                    text.insert(0, "SCL Ticket - ");
                }
                if (description != null) {
                    text.append(" - ");
                    text.append(description);
                }
                String label = text.toString();

                // Green for sent and amber otherwise, the same colours as the job markers.
                int statusColor = cursor.getInt(cursor.getColumnIndex("sent")) == 1
                        ? Color.parseColor("#00CC00")
                        : Color.parseColor("#FFCC00");

                TextView labelView = new TextView(this);
                labelView.setText(label);
                labelView.setPadding(5, 5, 0, 5);
                if (label.contains("SCL Ticket - ")) {
                    labelView.setTextColor(Color.RED);
                }

                TextView statusView = new TextView(this);
                statusView.setText("   ");
                statusView.setBackgroundColor(statusColor);
                statusView.setMaxHeight(20);
                // The report's puuid is kept in the marker view's tag.
                statusView.setTag(cursor.getString(cursor.getColumnIndex("puuid")));

                TableRow tr = new TableRow(this);
                tr.setPadding(0, 10, 0, 10);
                tr.setGravity(Gravity.CENTER_VERTICAL);
                tr.addView(labelView);
                tr.addView(statusView);
                tl.addView(tr);

                View separator = new View(this);
                separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
                separator.setBackgroundColor(Color.LTGRAY);
                tl.addView(separator);
            } while (cursor.moveToNext());

            // The resend button only rebuilds this list and scrolls back to the top, and it is
            // wired only when at least one report is shown.
            findViewById(R.id.resend_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showReportList();
                    scrollView.fullScroll(View.FOCUS_UP);
                }
            });
        } else {
            TextView tv = new TextView(this);
            tv.setText(R.string.no_submitted_reports);
            tv.setGravity(Gravity.CENTER);
            TableRow tr = new TableRow(this);
            tr.addView(tv);
            tl.addView(tr);
        }
        cursor.close();
    }

    /**
     * Only toggles visibility; the job table keeps its current rows.
     */
    private void showJobList() {
        findViewById(R.id.reportlist_layout).setVisibility(View.GONE);
        findViewById(R.id.userstatus_layout).setVisibility(View.GONE);
        findViewById(R.id.joblist_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Each opening reloads the status names from MainActivity.mEditables; if the key is missing,
     * the error is printed and the spinner gets whatever was read, possibly nothing. The dialog
     * builder made here carries ResetStatusListener on its reset button and is handed to
     * UserStatusListener.
     */
    private void showUserStatus() {
        findViewById(R.id.reportlist_layout).setVisibility(View.GONE);
        findViewById(R.id.joblist_layout).setVisibility(View.GONE);
        findViewById(R.id.userstatus_layout).setVisibility(View.VISIBLE);

        ArrayList<String> statuses = new ArrayList<>();
        try {
            JSONArray array = MainActivity.mEditables.getJSONArray("nrgcore.user_statuses");
            for (int i = 0; i < array.length(); i++) {
                statuses.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final CustomSpinner spinner = findViewById(R.id.user_status_spinner);
        // A new adapter and listener are set each time the tab opens; the first event selects the
        // placeholder at position 0, which the listener ignores.
        spinner.setAdapter(new SpinnerArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, statuses));

        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
        builder.setPositiveButton(R.string.reset, new ResetStatusListener(this, spinner));

        spinner.setOnItemSelectedListener(new UserStatusListener(this, builder));
    }

    /**
     * Visibility of the progress view is delegated to CollectionUtils.showView with the
     * application context.
     */
    public void showProgress(final boolean show) {
        CollectionUtils.showView(getApplicationContext(), mProgressView, show);
    }

}
