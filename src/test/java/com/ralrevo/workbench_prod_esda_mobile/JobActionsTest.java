/*
 * Drives the job list's row buttons, status spinner and dialogs, the self-assign and drilldown
 * forms, and the location service, with Backend answering requests and recording what was posted.
 * Each test opens the list through Session.open with a login and, optionally, property overrides
 * given as name/value pairs. It then clicks views and calls quiet() so that queued requests finish
 * before it reads Backend's last request, the job_status and job_information rows, toasts, and the
 * list's rows. setUp hosts the application and tearDown unhosts it.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import static host.Session.count;
import static host.Session.inRow;
import static host.Session.last;
import static host.Session.latest;
import static host.Session.one;
import static host.Session.open;
import static host.Session.quiet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrevo.workbench_prod_esda_mobile.adapter.AutoCompleteArrayAdapter;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import host.AppTestRunner;
import host.Session;

/** The job list's row buttons and dialogs and the location service and prompt, against the backend stand-in. */
@RunWith(AppTestRunner.class)
public class JobActionsTest {

    private Application app;

    @Before
    public void setUp() {
        app = Session.host();
    }

    @After
    public void tearDown() {
        // One test sets the default zone, so the JVM default is restored here before the next
        // test.
        TimeZone.setDefault(null);
        Session.unhost();
    }

    /** Clicks the row's button labelled label, then the positive button of the dialog it opens. */
    private void confirm(JoblistActivity list, String name, int label) {
        // Finds the button by its label text inside the named row; latest() is the most recently
        // shown dialog, and quiet() lets the posted request finish before assertions.
        inRow(list, name, Button.class, app.getString(label)).performClick();
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        quiet();
    }

    private String status(String jobid) {
        return one("SELECT status FROM job_status WHERE jobid = ?", jobid);
    }

    /** The self-assign dialog the list's add button shows. */
    private static SelfAssign assignDialog(JoblistActivity list) {
        // The SelfAssign instance is reached through the add button's click listener, which is
        // where this test can get hold of it.
        return ((AddJobButtonListener) shadowOf((View) list.findViewById(R.id.add_job)).getOnClickListener()).selfAssign;
    }

    private static SelfAssign selfAssign(JoblistActivity list) {
        SelfAssign dialog = assignDialog(list);
        // The dialog's storm, feeder and datakey lists are filled by requests after the list
        // opens, so the test waits until they arrive; the counts must match the data Backend
        // serves for this login.
        Session.waitFor(() -> dialog.mStormIds.length > 0 && dialog.mFeeders.length > 0 && dialog.mDatakeys.length() == 3);
        return dialog;
    }

    @Test
    public void selfAssignPostsTheChosenTypeStormAndFeeder() throws Exception {
        JoblistActivity list = open("acme", "crew1", "fieldwork1");
        SelfAssign dialog = selfAssign(list);
        list.findViewById(R.id.add_job).performClick();
        ((ViewGroup) dialog.mLayout.findViewWithTag("jobType")).getChildAt(1).performClick();
        shadowOf(latest()).clickOnItem(0);
        // Typing on: the filter thread's next pass leaves the results still being shown alone.
        Filter filter = ((AutoCompleteArrayAdapter) dialog.mFeeder.getAdapter()).getFilter();
        // performFiltering and publishResults are protected, so they are called by reflection to
        // run filter passes in a chosen order.
        Method pass = filter.getClass().getMethod("performFiltering", CharSequence.class);
        Method publish = filter.getClass().getMethod("publishResults", CharSequence.class, pass.getReturnType());
        pass.setAccessible(true);
        publish.setAccessible(true);
        // The pass for "12" is computed, a pass for "16" runs after it, and then the "12" results
        // are published; the adapter must still show "Feeder 12" first.
        Object typed12 = pass.invoke(filter, "12");
        pass.invoke(filter, "16");
        publish.invoke(filter, "12", typed12);
        assertEquals("Feeder 12", dialog.mFeeder.getAdapter().getItem(0));
        dialog.mLayout.findViewWithTag("stormId").performClick();
        shadowOf(latest()).clickOnItem(0);
        // The shown name "Feeder 16" goes out as the feeder "F16"; the job type is sent as id and
        // name ("1:Patrol") and the first storm as "7".
        dialog.mFeeder.setText("Feeder 16");
        dialog.mDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        quiet();

        Map<String, String> sent = last("patrolAssignment");
        assertEquals("F16", sent.get("feeder"));
        assertEquals("crew1", sent.get("username"));
        assertEquals("1:Patrol", sent.get("jobtype"));
        assertEquals("7", sent.get("stormid"));
        // The new assignment must appear as a row and the dialog must close once the post
        // succeeds.
        assertTrue(Session.rows(list).toString(), Session.rows(list).stream().anyMatch(row -> row.startsWith("Feeder 16 patrol")));
        assertFalse(dialog.mDialog.isShowing());
    }

    @Test
    public void selfAssignNeedsAFeederAndTheNetwork() {
        JoblistActivity list = open("acme", "crew1", "fieldwork1");
        SelfAssign dialog = selfAssign(list);
        list.findViewById(R.id.add_job).performClick();
        // OK with no feeder only toasts; with a feeder but no type it toasts again, and the dialog
        // stays open both times.
        dialog.mDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.enter_valid_feeder), ShadowToast.getTextOfLatestToast());
        dialog.mFeeder.setText("Feeder 16");
        dialog.mDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.select_patrol_type), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.mDialog.isShowing());
        dialog.mDialog.dismiss();

        // With the network reported as disconnected, the add button only toasts, opens no dialog
        // and posts nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        list.findViewById(R.id.add_job).performClick();
        assertEquals(app.getString(R.string.assignment_network_required), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.mDialog.isShowing());
        quiet();
        assertTrue(Backend.requests("patrolAssignment").isEmpty());
    }

    @Test
    public void selfAssignMapsTheFeederOfATypeWithoutCodeAndNeedsNoStormWhenNoneCanBePicked() {
        Intent intent = Session.next(Session.login("acme", "crew1", "fieldwork1"));
        // Without the type's code property the job type goes out as "-1:Patrol"; with the storm
        // request failing, the storm row is hidden and no storm is required.
        S6Properties.mInstance.remove("esda.jobtype.1.code");
        Backend.failNext("storms", 500);
        JoblistActivity list = Session.start(JoblistActivity.class, intent);
        SelfAssign dialog = assignDialog(list);
        // The wait leaves out storm ids because that request fails.
        Session.waitFor(() -> dialog.mFeeders.length > 0 && dialog.mDatakeys.length() == 3);
        quiet();
        list.findViewById(R.id.add_job).performClick();
        assertEquals(View.GONE, ((View) dialog.mLayout.findViewWithTag("stormId").getParent()).getVisibility());
        ((ViewGroup) dialog.mLayout.findViewWithTag("jobType")).getChildAt(1).performClick();
        shadowOf(latest()).clickOnItem(0);
        dialog.mFeeder.setText("Feeder 16");
        dialog.mDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        quiet();

        assertEquals("F16", last("patrolAssignment").get("feeder"));
        assertEquals("-1:Patrol", last("patrolAssignment").get("jobtype"));
        assertFalse(dialog.mDialog.isShowing());
    }

    @Test
    public void drilldownMakesALocalJobFromTheSeedDataAndCloseRemovesIt() {
        // Three drilldown fields, each requiring the one before it, all mandatory; the resulting
        // job gets type 9, which is not map-based.
        String field = "ESDA.TMG.selfassignment.drilldown.field.";
        JoblistActivity list = open("acme", "crew1", "fieldwork1", "ESDA.TMG.selfassignment.drilldown", "true",
                "ESDA.TMG.selfassignment.drilldown.fields", "substation,circuit,device",
                "ESDA.TMG.selfassignment.drilldown.jobtype", "9", "ESDA.jobtype.9.MapBased", "false",
                field + "substation.label", "Substation", field + "substation.required", "true",
                field + "circuit.label", "Circuit", field + "circuit.requires", "substation", field + "circuit.required", "true",
                field + "device.label", "Device", field + "device.requires", "circuit", field + "device.required", "true");
        assertEquals(View.VISIBLE, list.findViewById(R.id.drilldown).getVisibility());

        list.findViewById(R.id.drilldown).performClick();
        AlertDialog form = latest();
        LinearLayout fields = (LinearLayout) shadowOf(form).getView();
        // Picks the first substation and the second circuit.
        fields.getChildAt(0).performClick();
        shadowOf(latest()).clickOnItem(0);
        fields.getChildAt(1).performClick();
        shadowOf(latest()).clickOnItem(1);
        // The one device of that circuit fills itself in.
        assertEquals("R-1021", ((Button) fields.getChildAt(2)).getText().toString());
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        quiet();

        // The job name joins each chosen value followed by "; ", for example "North; N-102;
        // R-1021; ".
        String name = "North; N-102; R-1021; ";
        assertEquals("{\"substation\":\"North\",\"circuit\":\"N-102\",\"device\":\"R-1021\"}", one(
                "SELECT jobdata FROM job_information WHERE name = ? AND jobtype = ?", name, "9"));
        // Close removes the local job, the list falls back to its empty message, and no assignment
        // is posted to the server.
        inRow(list, name, Button.class, app.getString(R.string.close)).performClick();
        assertEquals(0, count("job_information"));
        assertEquals(app.getString(R.string.no_assigned_jobs), Session.rows(list).get(0));
        assertTrue(Backend.requests("patrolAssignment").isEmpty());
    }

    @Test
    public void completePostsAndTheJobLeavesTheList() {
        JoblistActivity list = open("acme", "crew1", "fieldwork1");
        // Complete posts completePatrol with unassign "false", and the row leaves the list, so two
        // rows remain.
        confirm(list, "Feeder 12 patrol", R.string.complete);

        Map<String, String> sent = last("completePatrol");
        assertEquals("101", sent.get("jobid"));
        assertEquals("crew1", sent.get("username"));
        assertEquals("false", sent.get("unassign"));
        assertEquals(2, Session.rows(list).size());
        assertTrue(Session.rows(list).stream().noneMatch(row -> row.startsWith("Feeder 12 patrol")));
    }

    @Test
    public void completeNeedsAReportWhenRequiredAndIsQueuedWhenItFails() {
        // While reports must be sent first, Complete only toasts and posts nothing.
        JoblistActivity list = open("acme", "crew1", "fieldwork1", "esda.1.completejob.requirereportssent", "true");
        confirm(list, "Feeder 12 patrol", R.string.complete);
        assertEquals(app.getString(R.string.error_complete_job), ShadowToast.getTextOfLatestToast());
        assertTrue(Backend.requests("completePatrol").isEmpty());

        // Once that property is off, a failed post is queued in completed_jobs with unassign 0,
        // and the row still leaves the list.
        S6Properties.set("esda.1.completejob.requirereportssent", "false");
        Backend.failNext("completePatrol", 500);
        confirm(list, "Feeder 12 patrol", R.string.complete);
        assertTrue(Backend.log().stream().anyMatch(line -> line.endsWith("/completePatrol -> 500")));
        assertEquals("0", one("SELECT unassign FROM completed_jobs WHERE user = ? AND jobid = ?", "crew1", "101"));
        assertTrue(Session.rows(list).stream().noneMatch(row -> row.startsWith("Feeder 12 patrol")));
    }

    @Test
    public void unassignPostsUnassignTrue() {
        JoblistActivity list = open("acme", "crew1", "fieldwork1");
        // Unassign uses the same endpoint as Complete, with unassign "true".
        confirm(list, "Feeder 12 patrol", R.string.unassign);
        assertEquals("101", last("completePatrol").get("jobid"));
        assertEquals("true", last("completePatrol").get("unassign"));
    }

    @Test
    public void statusSpinnerPostsThePickAndTheDialogForm() {
        // A device in New York: the form's date goes out in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        String name = "Feeder 15 damage assessment";
        // The arrival dialog shows crewsize, notes and arrived, with arrived as a date picker.
        JoblistActivity list = open("acme", "crew1", "fieldwork1", "esda.dialog.arrival.fields", "crewsize,notes,arrived",
                "esda.dialog.arrival.field.arrived.WidgetType", "datepicker");
        // Spinner position 1 posts "En Route" at once and stores it in job_status.
        inRow(list, name, Spinner.class, null).setSelection(1);
        quiet();
        assertEquals("En Route", last("setJobStatus").get("status"));
        assertEquals("103", last("setJobStatus").get("jobid"));
        assertEquals("En Route", status("103"));

        // Position 2 opens the arrival form first; only after it is submitted are the arrival and
        // the "Onsite" status posted.
        inRow(list, name, Spinner.class, null).setSelection(2);
        quiet();
        AlertDialog form = latest();
        assertEquals("Arrival on site", shadowOf(form).getTitle().toString());
        ((TextView) form.getWindow().getDecorView().findViewWithTag("crewsize")).setText("3");
        ((TextView) form.getWindow().getDecorView().findViewWithTag("arrived")).setText("05/01/2024 10:00 AM");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        quiet();
        assertEquals("103", last("arrival").get("jobid"));
        assertEquals("3", last("arrival").get("crewsize"));
        // 10:00 AM local at UTC-4 (daylight time) goes out as 14:00Z.
        assertEquals("2024-05-01T14:00Z", last("arrival").get("arrived"));
        assertEquals("Onsite", last("setJobStatus").get("status"));
        assertEquals("Onsite", status("103"));
    }

    @Test
    public void sendMakesTheJobReadOnlyAndPostsItsStatus() {
        // A second account whose job row has a Send button; sending posts status "send", marks the
        // job readonly, and leaves a Complete button in the row.
        JoblistActivity list = open("ameren", "lineman", "fieldwork2");
        inRow(list, "Circuit 101 outage patrol", Button.class, app.getString(R.string.send)).performClick();
        quiet();
        assertEquals("send", last("setJobStatus").get("status"));
        assertEquals("301", last("setJobStatus").get("jobid"));
        assertEquals("send", status("301"));
        assertEquals("1", one("SELECT readonly FROM job_information WHERE id = ?", "301"));
        assertNotNull(inRow(list, "Circuit 101 outage patrol", Button.class, app.getString(R.string.complete)));
    }

    @Test
    public void acceptFailsWithAnErrorThenSetsTheJobActiveAndUnacceptNeedsAReason() {
        JoblistActivity list = open("acme", "crew1", "fieldwork1");
        // The first accept fails: an error dialog opens and job_status still reads "accept".
        Backend.failNext("setJobStatus", 500);
        inRow(list, "Feeder 14 inspection", Button.class, app.getString(R.string.accept)).performClick();
        quiet();
        assertEquals(app.getString(R.string.could_not_accept_job), shadowOf(latest()).getTitle().toString());
        assertEquals("accept", status("102"));
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        inRow(list, "Feeder 14 inspection", Button.class, app.getString(R.string.accept)).performClick();
        quiet();
        assertEquals("active", last("setJobStatus").get("status"));
        assertEquals("102", last("setJobStatus").get("jobid"));
        assertEquals("active", status("102"));
        // After a successful accept, the row offers Unaccept and Complete.
        assertTrue(Session.rows(list).get(1).endsWith("] Unaccept (button) Complete (button)"));
        inRow(list, "Feeder 14 inspection", Button.class, app.getString(R.string.unaccept)).performClick();
        AlertDialog reason = latest();
        // OK with no reason selected only toasts and keeps the dialog open.
        reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.please_select_reason), ShadowToast.getTextOfLatestToast());
        assertTrue(reason.isShowing());
        ((Spinner) reason.getWindow().getDecorView().findViewWithTag("reason")).setSelection(2);
        reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        quiet();
        assertEquals("unaccept:Missing equipment", last("setJobStatus").get("status"));
        assertEquals("unaccept:Missing equipment", status("102"));
        assertEquals("1", one("SELECT readonly FROM job_information WHERE id = ?", "102"));
    }

    @Test
    public void locationServiceBoundAtLoginTakesFixesBreadcrumbsAndPings() {
        // Logging in binds the location service, and its foreground notification opens
        // MainActivity when tapped.
        Session.next(Session.login("acme", "crew1", "fieldwork1"));
        quiet();
        LocationManager locations = LocationManager.Instantiator.INSTANCE.instance;
        assertNotNull(locations.locationService);
        // A tap on the service's notification brings the app back.
        Notification shown = shadowOf(locations.locationService).getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // Breadcrumbs are switched on so the simulated fix is also written to breadcrumb_history.
        LocationManager.mBreadcrumbsOn = true;
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7355);
        fix.setLongitude(-74.171);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // The fix goes to the service's own location manager, and getLastKnownLocation must then
        // return it.
        shadowOf(locations.locationService.mLocationManager).simulateLocation(fix);
        quiet();
        assertEquals(-74.171, locations.getLastKnownLocation().getLongitude(), 1e-9);
        assertEquals("40.7355", one("SELECT lat FROM breadcrumb_history WHERE user = ?", "crew1"));

        // The ping posts the last fix's latitude together with the username.
        locations.sendPingData();
        quiet();
        assertEquals("40.7355", last("simplePing").get("latitude"));
        assertEquals("crew1", last("simplePing").get("username"));
    }

    @Test
    public void listAsksForLocationAndStartsTheServiceOnceAllowed() {
        // With location off and both permissions denied, the list shows the prompt fragment,
        // requests fine location with request code 0, and starts no service.
        Settings.Secure.putInt(app.getContentResolver(), "location_mode", 0);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        JoblistActivity list = open("acme", "crew1", "fieldwork1");
        DialogFragment prompt = (DialogFragment) list.getFragmentManager().findFragmentByTag("PromptLocationEnabledDialog");
        assertTrue(prompt instanceof PromptEnableLocationDialog && prompt.getDialog().isShowing());
        assertEquals(0, shadowOf(list).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(LocationManager.Instantiator.INSTANCE.instance.locationService);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Granting the permissions and delivering the result for request code 0 starts the
        // service.
        list.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        quiet();
        assertNotNull(LocationManager.Instantiator.INSTANCE.instance.locationService);
    }
}
