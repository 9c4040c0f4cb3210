package com.ralrevo.workbench_prod_esda_mobile;

import static host.Session.count;
import static host.Session.inRow;
import static host.Session.insert;
import static host.Session.last;
import static host.Session.one;
import static host.Session.open;
import static host.Session.quiet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import backend.Backend;
import host.AppTestRunner;
import host.Session;

/** What waits on the device to be sent later and MainActivity's timer that resends it. */
@RunWith(AppTestRunner.class)
public class OfflineQueueTest {

    /**
     * Set in setUp and used only to resolve string resources such as the Send button's label.
     */
    private Application app;

    @Before
    public void setUp() {
        app = Session.host();
    }

    @After
    public void tearDown() {
        Session.unhost();
    }

    /** An unsent report of the job, as the map page stores it. */
    private void pendingReport(String user, String jobid) {
        // The jobid also forms the puuid and reportinfo values, so job "302" gives puuid "p302"
        // and reportinfo "x:302". The sent column is left out; the last test expects it to read
        // "0" after that job's upload fails.
        insert("report_info", "user", user, "time", "2026-01-01 10:00:00", "jobid", jobid, "puuid", "p" + jobid, "lat", "0", "lon", "0",
                "reportinfo", "x:" + jobid, "reportxml", "<report/>");
    }

    @Test
    public void statusThatCannotBeSentIsCachedForTheJob() {
        JoblistActivity list = open("acme", "crew1", "fieldwork1");
        // The next setJobStatus call answers 500, so the status change cannot reach the server and
        // must be kept in cached_request.
        Backend.failNext("setJobStatus", 500);
        // Index 3 of the row's spinner is the status the asserts below expect, "Done".
        inRow(list, "Feeder 15 damage assessment", Spinner.class, null).setSelection(3);
        quiet();
        assertTrue(one("SELECT url FROM cached_request").endsWith("/services/module/esda/mobile/setJobStatus"));
        assertTrue(one("SELECT data FROM cached_request").contains("\"status\":\"Done\""));
        // The cached request records its job, 103, in requirereportssent even though no report for
        // that job is pending here.
        assertEquals("103", one("SELECT requirereportssent FROM cached_request"));
        // The list drawn again shows the status still waiting to be sent.
        assertEquals("Done", inRow(list, "Feeder 15 damage assessment", Spinner.class, null).getSelectedItem());
    }

    @Test
    public void sendWaitsInTheCacheWhileReportsArePending() {
        JoblistActivity list = open("ameren", "lineman", "fieldwork2");
        pendingReport("lineman", "302");
        // Job 302 has the unsent report inserted just above, so Send must not go out yet.
        inRow(list, "Circuit 102 outage patrol", Button.class, app.getString(R.string.send)).performClick();
        quiet();
        // No request reached the server; the status was applied locally as "send", and the request
        // was parked against job 302 until its reports are sent.
        assertTrue(Backend.requests("setJobStatus").isEmpty());
        assertEquals("302", one("SELECT requirereportssent FROM cached_request"));
        assertEquals("send", one("SELECT status FROM job_status WHERE jobid = ?", "302"));
    }

    @Test
    public void cacheTimerResendsCompletionsAndRequestsNotWaitingOnReports() {
        // Logs in and takes the activity that login started, so MainActivity sees a logged-in
        // user.
        Session.next(Session.login("acme", "crew1", "fieldwork1"));
        String url = S6URL.getBase() + S6URL.setJobStatus();
        // unassign "0" in the table is expected to reach completePatrol as the string "false".
        insert("completed_jobs", "user", "crew1", "jobid", "101", "unassign", "0");
        // This request has no requirereportssent, so the timer may send it; once it is sent, its
        // sql statement is expected to write "Done" into job_status.
        insert("cached_request", "url", url, "data", "{\"username\":\"crew1\",\"jobid\":\"103\",\"status\":\"Done\"}",
                "sql", "INSERT INTO job_status (jobid, status) VALUES ('103', 'Done')");
        // This request waits on job 102, whose report upload is made to fail two lines down, so it
        // must stay in the cache.
        insert("cached_request", "url", url, "data", "{\"username\":\"crew1\",\"jobid\":\"102\",\"status\":\"send\"}",
                "requirereportssent", "102");
        pendingReport("crew1", "102");
        Backend.failNext("reportdamage", 500);

        // The app started again while logged in: the timer's first run is at once.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Done when the completion row is gone and one cached request is left: 103 sent, 102 still
        // held.
        Session.waitFor(() -> count("completed_jobs") == 0 && count("cached_request") == 1);
        quiet();
        assertEquals("101", last("completePatrol").get("jobid"));
        assertEquals("false", last("completePatrol").get("unassign"));
        // Exactly one setJobStatus request, for 103, shows that the request held for job 102 was
        // never tried.
        assertEquals(1, Backend.requests("setJobStatus").size());
        assertEquals("103", last("setJobStatus").get("jobid"));
        assertEquals("Done", one("SELECT status FROM job_status WHERE jobid = ?", "103"));
        assertEquals("102", one("SELECT requirereportssent FROM cached_request"));
        // The failed reportdamage upload leaves the report unsent.
        assertEquals("0", one("SELECT sent FROM report_info WHERE jobid = ?", "102"));
    }
}
