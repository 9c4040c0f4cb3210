package com.ralrevo.workbench_prod_esda_mobile;

import static host.Session.count;
import static host.Session.db;
import static host.Session.insert;
import static host.Session.one;
import static host.Session.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.Arrays;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import host.AppTestRunner;
import host.Session;

@RunWith(AppTestRunner.class)
public class SessionTest {

    private Application app;

    @Before
    public void setUp() {
        app = Session.device();
    }

    @After
    public void tearDown() {
        Session.quiet();
    }

    /**
     * Polls until the latest toast's text equals the string resource; a test that never shows it
     * stops inside waitFor.
     */
    private void waitForToast(int text) {
        Session.waitFor(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Waits for an alert dialog whose message is the given resource, then returns it so the test
     * can press its buttons. String.valueOf turns a null message into "null", which never matches.
     */
    private AlertDialog waitForDialog(int message) {
        Session.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(message).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Takes the next activity started from the given one and returns its class name, so that
     * intent is used up for later checks.
     */
    private static String started(Activity from) {
        return Session.next(from).getComponent().getClassName();
    }

    @Test
    public void bootOpensTheLoginScreenAndNoUpdateFlow() {
        // setup() runs MainActivity through create, start and resume, which is where the update
        // check and the redirect to login happen.
        ActivityController<MainActivity> boot = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = boot.get();
        assertEquals(LoginActivity.class.getName(), started(main));
        // The device id must be the name-based UUID of the bytes of "host-device".
        assertEquals(UUID.nameUUIDFromBytes("host-device".getBytes()).toString(), MainActivity.UDID);

        // The store answers no update: neither the checks of onCreate and onResume nor the retry
        // after a cancelled flow start anything.
        main.onActivityResult(0, Activity.RESULT_CANCELED, null);
        // The pause and resume run onResume's update check a second time.
        boot.pause().resume();
        // The login screen was already taken by started(), so any further intent would come from
        // an update flow.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void loginOpensTheJobList() {
        // The job list is started by hand from the intent that login produced, after the stale
        // rows below are in place.
        Intent intent = Session.next(Session.login("acme", "crew1", "fieldwork1"));
        // Map data of a job no longer assigned, pruned once the download dialog closes.
        insert("map_featuretypes", "datakey", "999", "featuretypeid", "4", "name", "Pole");
        insert("map_features", "datakey", "999", "fid", "7", "geom", "POINT (1 2)", "featuretypeid", "4");
        // Its tile 12/1/23 goes; tile 12/12/3, held for another job's datakey, stays.
        for (String[] tile : new String[][]{{"999", "1", "23", "aa"}, {"F16", "12", "3", "bb"}}) {
            // Each tile gets usage, lookup and tile rows sharing z 12 and the tile's x, y and
            // hash, so deleting by datakey must also remove the lookup and tile rows that no other
            // key holds.
            insert("map_tile_usage", "datakey", tile[0], "z", "12", "x", tile[1], "y", tile[2]);
            insert("map_tile_lookup", "z", "12", "x", tile[1], "y", tile[2], "hash", tile[3]);
            insert("map_tiles", "hash", tile[3]);
        }
        JoblistActivity list = Session.start(JoblistActivity.class, intent);
        Session.settled(list);
        // The second row shows Accept only once the list is fully drawn.
        Session.waitFor(() -> Session.rows(list).get(1).contains("Accept"));
        assertEquals(Arrays.asList("Feeder 12 patrol [green] Unassign (button) Complete (button)",
                "Feeder 14 inspection [green] Accept (button)", "Feeder 15 damage assessment [green] Assigned"), Session.rows(list));
        assertEquals("acme", MainActivity.CUST);

        // The downloads filled the map tables and set the flags that make the rows green; the
        // jobs were stored once the download dialog closed, and the stale job's features dropped.
        for (String[] job : new String[][]{{"101", "F12"}, {"102", "F14"}, {"103", "F15"}}) {
            assertTrue(count("map_features", "datakey = ?", job[0]) > 0);
            assertTrue(count("map_tile_usage", "datakey = ?", job[1]) > 0);
            assertTrue(prefs().getBoolean(job[0] + "_features", false) && prefs().getBoolean(job[1] + "_tiles", false));
        }
        assertEquals(3, count("job_information", "user = ?", "crew1"));
        // Nothing of job 999 is left: its features and feature types, and hash "aa" in both tile
        // tables. Hash "bb" keeps its one tile row and one lookup row, hence 2.
        assertEquals(0, count("map_features", "datakey = ?", "999") + count("map_featuretypes", "datakey = ?", "999"));
        assertEquals(0, count("map_tiles", "hash = ?", "aa") + count("map_tile_lookup", "hash = ?", "aa"));
        assertEquals(2, count("map_tiles", "hash = ?", "bb") + count("map_tile_lookup", "hash = ?", "bb"));
        // Patrols (type 1) have assigned features: the fids and uuids of job 101.
        assertEquals("[1001,1002,1004]", one("SELECT fids FROM assigned_features WHERE jobid = ?", "101"));
        assertEquals("[\"6f1c2a10-0000-4000-8000-000000001001\",\"6f1c2a10-0000-4000-8000-000000001002\",\"6f1c2a10-0000-4000-8000-000000001004\"]",
                one("SELECT uuids FROM assigned_features WHERE jobid = ?", "101"));
    }

    @Test
    public void wrongPasswordWithNoCachedUserEndsInTheOfflinePath() {
        // One login request is sent; with no cached user to fall back on, it ends in the
        // communication-error toast and the app stays logged out.
        Session.login("acme", "crew1", "not-the-password");
        waitForToast(R.string.error_trouble_communicating);
        assertEquals(1, Backend.requests("login").size());
        assertFalse(MainActivity.loggedIn);
    }

    @Test
    public void offlineLoginTakesTheCachedPasswordForEightHours() {
        // The successful online login stores the user and password that the offline path later
        // checks.
        Session.next(Session.login("acme", "crew1", "fieldwork1"));
        // The app starts again with no network.
        Session.device();
        // Removing the active network makes the next logins take the offline path.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // A wrong password is refused from the cache without a dialog.
        Session.login("acme", "crew1", "fieldwork2");
        waitForToast(R.string.password_invalid);

        LoginActivity login = Session.login("acme", "crew1", "fieldwork1");
        // The right password brings the offer to log in offline, titled as a failed login.
        AlertDialog offer = waitForDialog(R.string.attempt_login_offline);
        assertEquals(app.getString(R.string.error_login_failed), shadowOf(offer).getTitle().toString());
        assertEquals(app.getString(R.string.login_offline), offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(JoblistActivity.class.getName(), started(login));
        assertTrue(MainActivity.loggedIn);
        assertEquals("crew1", MainActivity.mUsername);
        // The properties from the earlier online session are available offline.
        assertEquals("Acme field jobs", S6Properties.get("esda.joblist.title"));

        // Moving logintime back nine hours puts it past the eight-hour window, so the cached
        // password is refused as expired.
        db().execSQL("UPDATE esda_user SET logintime = datetime('now', ?) WHERE login = ?", new Object[]{"-9 hours", "crew1"});
        Session.login("acme", "crew1", "fieldwork1");
        waitForToast(R.string.password_expired);
        // No login request reaches the backend; the whole offline path stays local.
        assertEquals(0, Backend.requests("login").size());
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheRequestSentAgain() {
        JoblistActivity list = Session.jobList("acme", "crew1", "fieldwork1");
        Session.settled(list);
        String token = S6Network.accessToken;
        // The log and counters are cleared, so only requests made by this refresh are counted.
        Backend.reset();
        Backend.expireAccessTokens();

        Session.refresh(list);
        assertEquals(1, Backend.requests("refreshToken").size());
        assertNotEquals(token, S6Network.accessToken);
        // Of the log lines for "/get?", each status suffix is kept: exactly one 401 and then one
        // 200, meaning the same request was sent again after the token refresh.
        assertEquals(Arrays.asList(" -> 401", " -> 200"), Backend.log().stream().filter(line -> line.contains("/get?"))
                .map(line -> line.substring(line.lastIndexOf(" -> "))).collect(Collectors.toList()));
        // The list came from the server again, not from the local database.
        assertNotEquals(app.getString(R.string.jobs_loaded_from_db), ShadowToast.getTextOfLatestToast());
        assertEquals(3, Session.rows(list).size());
    }

    @Test
    public void refusedRefreshTokenEndsTheSession() {
        JoblistActivity list = Session.jobList("acme", "crew1", "fieldwork1");
        Session.settled(list);
        Backend.expireAccessTokens();
        // The refresh itself is refused, so the session cannot be renewed.
        Backend.failNext("refreshToken", 401);

        Session.refresh(list);
        AlertDialog expired = waitForDialog(R.string.session_expired);
        // Both tokens are cleared before the user answers the dialog.
        assertNull(S6Network.accessToken);
        assertNull(S6Network.refreshToken);

        expired.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), started(list));
        Session.waitFor(() -> !MainActivity.loggedIn);
        assertNull(MainActivity.CUST);
        // The logout is still posted, to the path carrying the customer "acme".
        assertTrue(Backend.log().stream().anyMatch(line -> line.startsWith("POST /nwa/r/acme:tmg/services/module/esda/mobile/logout")));
        // Once: the logout, sent with no session left, is not taken for another expiry.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog && app.getString(
                R.string.session_expired).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))).count());
    }

    /**
     * A normal logout sends username and app "TMG", clears the user, customer and both tokens, and
     * closes the list.
     */
    @Test
    public void logoutButtonLogsOutAndOpensTheLoginScreen() {
        JoblistActivity list = Session.jobList("acme", "crew1", "fieldwork1");
        Session.settled(list);

        list.findViewById(R.id.logout_button).performClick();
        assertEquals(LoginActivity.class.getName(), started(list));
        Session.waitFor(() -> !MainActivity.loggedIn);
        assertEquals("crew1", Backend.requests("logout").get(0).get("username"));
        assertEquals("TMG", Backend.requests("logout").get(0).get("app"));
        assertNull(MainActivity.CUST);
        assertNull(MainActivity.mUsername);
        assertNull(S6Network.accessToken);
        assertNull(S6Network.refreshToken);
        assertTrue(list.isFinishing());
    }
}
