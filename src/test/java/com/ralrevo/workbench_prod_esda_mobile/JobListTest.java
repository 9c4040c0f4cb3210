/*
 * Drives the job list screen under Robolectric through the Session helpers and the Backend, and
 * checks what the screen stores and shows. Each test logs in or opens the list with a company,
 * user and password, waits for it to settle, then acts on a refresh, a tab, a spinner or a dialog
 * button. It then checks the database tables, shared preferences, the next started intent or the
 * requests Backend recorded. setUp fetches the application from Session.device before each test,
 * and tearDown calls Session.quiet after it. Many checks poll with Session.waitFor because the
 * results the list loads arrive after the call that starts them returns.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import static host.Session.count;
import static host.Session.db;
import static host.Session.insert;
import static host.Session.one;
import static host.Session.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import host.AppTestRunner;
import host.Session;

@RunWith(AppTestRunner.class)
public class JobListTest {

    /**
     * Prefix of the intent extra keys the activities exchange; appending "JOB", "USERNAME" or
     * "MAP_BASED" gives the full key.
     */
    private static final String EXTRA = "com.ralrevo.workbench_prod_esda_mobile.";

    /**
     * Set afresh in setUp and used to read the string resources that toasts and labels are
     * compared with.
     */
    private Application app;

    @Before
    public void setUp() {
        app = Session.device();
    }

    @After
    public void tearDown() {
        Session.quiet();
    }

    @Test
    public void failedListShowsTheStoredJobs() {
        JoblistActivity list = Session.jobList("acme", "crew1", "fieldwork1");
        Session.settled(list);
        // Waits until the second row carries "Accept" before the snapshot below, so the snapshot
        // holds the list from the first successful download rather than a half-drawn table.
        Session.waitFor(() -> Session.rows(list).get(1).contains("Accept"));
        List<String> rows = Session.rows(list);

        // The next "get" request answers 500, so the refresh can only fall back to the stored
        // jobs; the toast and the unchanged rows together show that it did.
        Backend.failNext("get", 500);
        Session.refresh(list);
        assertEquals(app.getString(R.string.jobs_loaded_from_db), ShadowToast.getTextOfLatestToast());
        // Polled rather than checked once, because the fallback redraw can land after the toast
        // has been shown.
        Session.waitFor(() -> Session.rows(list).equals(rows));
    }

    @Test
    public void amerenJobsGetTheirCustomerDataAndNetworkTree() throws Exception {
        JoblistActivity list = Session.jobList("ameren", "lineman", "fieldwork2");
        Session.settled(list);
        // Waits for both downloads to be stored, two customerData rows in data and three
        // network_tree rows, before reading either.
        Session.waitFor(() -> count("data", "key LIKE 'customerData%'") == 2 && count("network_tree") == 3);

        String customers = one("SELECT value FROM data WHERE key = ?", "customerData301");
        // The stored value is the server's JSON kept as text: its customers array's first entry
        // must carry the expected name.
        assertEquals("J. Rivera", new JSONObject(customers).getJSONArray("customers").getJSONObject(0).getString("name"));
        List<String> circuits = new ArrayList<>();
        try (Cursor tree = db().rawQuery("SELECT datakey, tree FROM network_tree WHERE jobid = ? ORDER BY datakey", new String[]{"301"})) {
            while (tree.moveToNext()) {
                // Each row becomes "datakey:N", with N the number of entries in that tree's JSON
                // array, so "CKT101:2" means two entries stored under CKT101; ORDER BY datakey
                // keeps the comparison order fixed.
                circuits.add(tree.getString(0) + ":" + new JSONArray(tree.getString(1)).length());
            }
        }
        assertEquals(Arrays.asList("CKT101:2", "CKT101-T:1"), circuits);
    }

    @Test
    public void mapBasedListOpensTheMapWithoutAJob() {
        LoginActivity login = Session.login("acme", "crew1", "fieldwork1");
        // The MAP_BASED extra is added to the intent the login would start, so the list goes
        // straight on to the map.
        JoblistActivity list = Session.start(JoblistActivity.class, Session.next(login).putExtra(EXTRA + "MAP_BASED", "true"));

        Intent map = Session.next(list);
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The map opens without a job extra; only the user name travels with it.
        assertFalse(map.hasExtra(EXTRA + "JOB"));
        assertEquals("crew1", map.getStringExtra(EXTRA + "USERNAME"));
        assertTrue(list.isFinishing());
        // Waits until MapData._clearDataRunning drops before counting, so the stored job rows are
        // checked only after that background work has ended, even though the list itself has
        // already finished.
        Session.waitFor(() -> !MapData._clearDataRunning);
        assertEquals(3, count("job_information"));
    }

    /** The rows of the reports tab: label and square colour. */
    private List<String> reports(JoblistActivity list) {
        TabLayout tabs = list.findViewById(R.id.joblist_tab_layout);
        // Selecting tab 0 first makes the switch to tab 1 a real selection change even if tab 1
        // was already selected, so each call reads the reports table as that tab draws it now.
        tabs.getTabAt(0).select();
        tabs.getTabAt(1).select();
        List<String> rows = new ArrayList<>();
        TableLayout table = list.findViewById(R.id.reportlist);
        for (int i = 0; i < table.getChildCount(); i++) {
            // Only TableRow children are rows; any other child of the table is skipped.
            if (table.getChildAt(i) instanceof TableRow) {
                TableRow row = (TableRow) table.getChildAt(i);
                String text = ((TextView) row.getChildAt(0)).getText().toString();
                // A one-cell row, such as the "no submitted reports" line, gives its text alone;
                // otherwise the second cell's ColorDrawable colour is appended as ARGB hex, so
                // opaque 0xff00cc00 gives "#ff00cc00".
                rows.add(row.getChildCount() < 2 ? text : text + " #" + Integer.toHexString(((ColorDrawable) row.getChildAt(1).getBackground()).getColor()));
            }
        }
        return rows;
    }

    @Test
    public void reportsTabShowsTheUsersReports() {
        JoblistActivity list = Session.jobList("acme", "crew1", "fieldwork1");
        Session.settled(list);
        assertEquals(Arrays.asList(app.getString(R.string.no_submitted_reports)), reports(list));

        // Each array is puuid, sent flag and feature id; the report_info row and the
        // completed_reports row for one report share the puuid.
        for (Object[] report : new Object[][]{{"p1", 1, 1001}, {"p2", 0, 1002}}) {
            db().execSQL("INSERT INTO report_info (user, time, jobid, puuid, lat, lon, reportinfo, reportxml, sent) "
                    + "VALUES ('crew1', datetime('now'), '101', ?, '40.7', '-74.1', '', '<report/>', ?)", new Object[]{report[0], report[1]});
            db().execSQL("INSERT INTO completed_reports (user, time, fid, datakey, puuid, uuid, type, reportjson) "
                    + "VALUES ('crew1', datetime('now'), ?, '101', ?, ?, 'pole', '{}')", new Object[]{report[2], report[0], "u-" + report[0]});
        }
        // The two reports differ only in puuid, fid and sent flag: p1 (sent 1) must show #ff00cc00
        // and p2 (sent 0) #ffffcc00.
        assertEquals(Arrays.asList("Feeder 12 patrol - Pole 1001 #ff00cc00", "Feeder 12 patrol - Pole 1002 #ffffcc00"), reports(list));
    }

    @Test
    public void userStatusIsPostedAndReset() {
        JoblistActivity list = Session.jobList("acme", "crew1", "fieldwork1");
        Session.settled(list);
        ((TabLayout) list.findViewById(R.id.joblist_tab_layout)).getTabAt(2).select();
        // The status spinner is looked up only after tab 2 has been selected above.
        CustomSpinner spinner = list.findViewById(R.id.user_status_spinner);

        // As the drop-down does, the listener hears of it in the next layout pass, a frame later
        // (Robolectric's setSelection(int) would also call it at once).
        spinner.setSelection(2, false);
        // Advancing the main looper by 100 ms runs that next layout pass, so the selection
        // listener fires and the status post starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Session.waitFor(() -> Backend.requests("setUserStatus").size() == 1);
        // Spinner position 2 must be posted as the status "En Route", together with the user's
        // name.
        assertEquals("En Route", Backend.requests("setUserStatus").get(0).get("status"));
        assertEquals("crew1", Backend.requests("setUserStatus").get(0).get("username"));

        // Reset puts the spinner back on its placeholder, which posts nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Session.waitFor(() -> Backend.requests("resetUserStatus").size() == 1);
        assertEquals(0, spinner.getSelectedItemPosition());
        // Still exactly one setUserStatus request: returning the spinner to position 0 posted
        // nothing.
        assertEquals(1, Backend.requests("setUserStatus").size());
    }

    @Test
    public void wipingMapDataEmptiesTheMapTablesAndDownloadsAgain() throws InterruptedException {
        LoginActivity login = Session.login("acme", "crew1", "fieldwork1");
        Intent intent = Session.next(login);
        // Set after login but before the list starts, so the list is created with its map-data
        // refresh button shown.
        S6Properties.set("esda.PROD.joblist.showdatarefreshbutton", "true");
        JoblistActivity list = Session.start(JoblistActivity.class, intent);
        Session.settled(list);
        // The view with id 101 is kept so that its later replacement shows the list has been
        // redrawn after the reload.
        Object square = list.findViewById(101);
        // Rows in data, completed_reports and map_nonfeaturebased, which the wipe must empty along
        // with the map tables.
        insert("data", "key", "k", "value", "v");
        insert("completed_reports", "fid", "7", "datakey", "101", "puuid", "p", "uuid", "u", "type", "pole", "reportjson", "{}");
        insert("map_nonfeaturebased", "datakey", "101", "uuid", "n", "geom", "POINT (1 2)");
        // The number of "get" requests before the wipe, so the check below can show that no reload
        // has happened yet.
        int lists = Backend.requests("get").size();

        list.findViewById(R.id.refreshMaps).performClick();
        // Running the queued main-thread work handles the click and shows the confirmation dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main thread runs the confirmation alone: the wipe then runs on its own thread, and
        // the reload it hands back to the main thread waits there until the flags are gone.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Polled by hand for up to 10 seconds while the main looper is left unrun, so the reload
        // queued there stays pending during the checks.
        long end = System.currentTimeMillis() + 10000;
        // The download flags are preference keys ending in "_features" or "_tiles"; the wipe has
        // finished clearing them once none is left.
        while (prefs().getAll().keySet().stream().anyMatch(key -> key.endsWith("_features") || key.endsWith("_tiles"))) {
            assertTrue("the download flags are still set", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        for (String table : new String[]{"map_featuretypes", "map_features", "map_tiles", "map_tile_lookup", "map_tile_usage",
                "data", "completed_reports", "map_nonfeaturebased"}) {
            assertEquals(table, 0, count(table));
        }
        // The symbol info preference is not one of the download flags and must survive the wipe.
        assertTrue(prefs().contains("acme_symbol_info"));
        // The reload has not started: it waits for the main thread.
        Thread.sleep(100);
        // No list request has gone out since the count was taken, because the reload is still
        // waiting on the main thread.
        assertEquals(lists, Backend.requests("get").size());

        // Once the main thread runs again, the reload rebuilds the list, and a new view with id
        // 101 replaces the one saved earlier.
        Session.waitFor(() -> list.findViewById(101) != square);
        Session.settled(list);
        assertEquals(6, Backend.requests("mapFeatures").size());
        // The features are downloaded again, tile usage is stored, and job 101's features flag is
        // set once more.
        assertTrue(count("map_features") > 0 && count("map_tile_usage") > 0 && prefs().getBoolean("101_features", false));
    }

    @Test
    public void readOnlyJobStaysReadOnlyAcrossRefreshes() {
        JoblistActivity list = Session.jobList("acme", "crew1", "fieldwork1");
        Session.settled(list);
        // Marks job 101 read-only in the local table only; the server's job list says nothing
        // about it.
        db().execSQL("UPDATE job_information SET readonly = 1 WHERE id = ?", new Object[]{"101"});
        // Every refresh stores the jobs again at once.
        S6Properties.set("ESDA.LoadAllData.Enabled", "false");

        Session.refresh(list);
        Session.refresh(list);
        // Waits for MapData._clearDataRunning to drop, so both refreshes have finished storing
        // before the flag is read.
        Session.waitFor(() -> !MapData._clearDataRunning);
        // The local read-only mark must survive two refreshes that each store the jobs again.
        assertEquals("1", one("SELECT readonly FROM job_information WHERE id = ?", "101"));
        ((TableRow) ((TableLayout) list.findViewById(R.id.joblist)).getChildAt(0)).getChildAt(0).performClick();
        // Clicking the first cell of the first job row opens that job, and the Job passed on must
        // still be read-only.
        assertTrue(((Job) Session.next(list).getSerializableExtra(EXTRA + "JOB"))._readonly);
    }
}
