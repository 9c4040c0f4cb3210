package com.ralrevo.workbench_prod_esda_mobile;

import static host.Session.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Map;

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

/** The timesheets screen of the job open on the map, and the timesheet a job's completion may require. */
@RunWith(AppTestRunner.class)
public class TimesheetTest {

    private Application app;
    /**
     * Kept between calls so the third test can go back from the same map to a new job list.
     */
    private MapActivity map;

    @Before
    public void setUp() {
        app = Session.device();
    }

    @After
    public void tearDown() {
        Session.quiet();
    }

    /** The map's Timesheets button, on the job list's Feeder 12 patrol. */
    private TimesheetActivity timesheets(JoblistActivity list) {
        map = Session.openMap(list, "Feeder 12 patrol");
        // Session.bridge invokes the map's showTimesheets; the intent it starts is then launched
        // with Session.start.
        Session.bridge(map, "showTimesheets");
        return Session.start(TimesheetActivity.class, Session.next(map));
    }

    private void add(TimesheetActivity screen, String start, String end) {
        ((EditText) screen.findViewById(R.id.timesheet_start)).setText(start);
        ((EditText) screen.findViewById(R.id.timesheet_end)).setText(end);
        screen.findViewById(R.id.timesheet_add).performClick();
    }

    /** The Complete button of the job's row, and yes in its confirmation. */
    private void complete(JoblistActivity list, String jobName) {
        Session.inRow(list, jobName, Button.class, "Complete").performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Session.waitFor(() -> !confirm.isShowing());
    }

    @Test
    public void timesheetIsAddedThenRemovedOnTheServer() throws Exception {
        TimesheetActivity screen = timesheets(Session.jobList("acme", "crew1", "fieldwork1"));
        add(screen, "2024-05-01 08:00", "2024-05-01 12:00");
        // The entry is saved locally first and marked sent once the server accepted it.
        Session.waitFor(() -> "1".equals(one("SELECT sent FROM timesheets WHERE jobid = 101")));
        Map<String, String> added = Backend.requests("addTimesheetEntry").get(0);
        assertEquals("101", added.get("jobid"));
        assertEquals("crew1", added.get("username"));
        // The timesheet reaches the server as a JSON text in one request field.
        JSONObject timesheet = new JSONObject(added.get("timesheet"));
        assertEquals("2024-05-01T08:00", timesheet.getString("start"));
        assertEquals("2024-05-01T12:00", timesheet.getString("end"));

        // Each entry in the list is tagged with its uuid; clicking it removes the entry. The local
        // row is kept, flagged deleted, and the server is told with the same uuid.
        screen.findViewById(R.id.timesheet_list).findViewWithTag(added.get("uuid")).performClick();
        Session.waitFor(() -> "1".equals(one("SELECT deleted FROM timesheets WHERE jobid = 101")));
        assertEquals(added.get("uuid"), Backend.requests("removeTimesheetEntry").get(0).get("uuid"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.timesheet_empty).getVisibility());
    }

    @Test
    public void timesheetTheServerRefusesStaysQueued() {
        TimesheetActivity screen = timesheets(Session.jobList("acme", "crew1", "fieldwork1"));
        Backend.failNext("addTimesheetEntry", 500);
        add(screen, "2024-05-01 08:00", "2024-05-01 12:00");
        // Waits both for the 500 and for TimesheetActivity.sSending to clear, so the send has
        // finished before the tables are read.
        Session.waitFor(() -> Backend.log().stream().anyMatch(line -> line.contains("addTimesheetEntry -> 500"))
                && !TimesheetActivity.sSending);
        assertEquals("0", one("SELECT sent FROM timesheets WHERE jobid = 101"));
        // The refused entry stays unsent and is held as one cached request in the timesheets
        // queue.
        assertEquals("1", one("SELECT count(*) FROM cached_request WHERE use_queue = 'timesheets'"));
    }

    @Test
    public void jobNeedingATimesheetCompletesOnlyWithOne() {
        JoblistActivity list = Session.jobList("acme", "crew1", "fieldwork1");
        Session.settled(list);
        // Setting this property after the list has settled makes this job's completion require a
        // timesheet.
        S6Properties.set("esda.1.timesheet.enabled", "true");
        complete(list, "Feeder 12 patrol");
        assertEquals(app.getString(R.string.error_complete_job_timesheet), ShadowToast.getTextOfLatestToast());
        // Completion is refused with a toast, and no completion request is sent.
        assertTrue(Backend.requests("completePatrol").isEmpty());

        TimesheetActivity screen = timesheets(list);
        add(screen, "2024-05-01 08:00", "2024-05-01 12:00");
        // Going back through the map gives a new job list.
        Session.bridge(map, "showJobList");
        JoblistActivity again = Session.start(JoblistActivity.class, Session.next(map));
        Session.settled(again);
        complete(again, "Feeder 12 patrol");
        Session.waitFor(() -> !Backend.requests("completePatrol").isEmpty());
        // With one timesheet added, the same Complete press now sends job 101.
        assertEquals("101", Backend.requests("completePatrol").get(0).get("jobid"));
    }
}
