/*
 * Exercises the map screen's JavaScript bridge the way the page uses it, calling bridge methods by
 * name through Session.bridge. Each test then checks the database, preferences, the requests
 * Backend recorded, started intents or the scripts the WebView was given. Each test first opens a
 * job from the job list with open or openPatrol. These also store the page's own getJob answer in
 * the job field, which later helpers read for id, key, datakey and jobtype. Helpers build damage
 * reports as the page's form does and press the page's sync button, polling until the
 * completed-report fetch ends. The told and lastScript helpers read the scripts the WebView has
 * evaluated, through PageShadow.scripts and Robolectric's last-evaluated script.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import static host.Session.count;
import static host.Session.db;
import static host.Session.insert;
import static host.Session.one;
import static host.Session.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import host.AppTestRunner;
import host.MediaScanner;
import host.PageShadow;
import host.Session;

/** The map page's calls on the bridge object "Android", made as src/main/assets/index.html makes them. */
@RunWith(AppTestRunner.class)
@Config(shadows = PageShadow.class)
public class MapPageTest {

    /**
     * Set in setUp; reassigned from Session.host in the lookups test.
     */
    private Application app;
    /**
     * The map screen opened by open; every bridge call and script check goes through it.
     */
    private MapActivity map;
    /**
     * The job JSON the page's getJob returns, read for id, key, datakey and jobtype.
     */
    private JSONObject job;

    @Before
    public void setUp() {
        app = Session.device();
    }

    @After
    public void tearDown() {
        // Cleared after each test so a frame path set by the QR test does not carry into the next
        // test.
        System.clearProperty("camera.frame");
        Session.unhost();
    }

    private void open(String company, String user, String password, String jobName) throws Exception {
        // Opens the named job from a freshly opened job list, then asks the bridge for the job as
        // the page does on load.
        map = Session.openMap(Session.jobList(company, user, password), jobName);
        job = new JSONObject((String) call("getJob"));
    }

    private void openPatrol() throws Exception {
        open("acme", "crew1", "fieldwork1", "Feeder 12 patrol");
    }

    private Object call(String method, Object... args) {
        // Returns whatever the bridge method returns: JSON text for lookups, a Boolean for flags,
        // or nothing.
        return Session.bridge(map, method, args);
    }

    private boolean told(String script) {
        // Matches by prefix, so a test can check the start of a script whose tail carries
        // generated data.
        return PageShadow.scripts(map.mWebView).stream().anyMatch(s -> s.startsWith(script));
    }

    private String sent(String puuid) {
        // Read back as text, so callers compare against "1" and "0".
        return one("SELECT sent FROM report_info WHERE puuid = ?", puuid);
    }

    private String repaired(String puuid) {
        return one("SELECT repaired FROM completed_reports WHERE puuid = ?", puuid);
    }

    private String fid() {
        // The lowest fid in text order among the open job's features; ORDER BY makes the choice
        // repeatable between calls.
        return one("SELECT fid FROM map_features WHERE datakey = ? ORDER BY fid", job.optString("key"));
    }

    private static String cols(String... pairs) throws Exception {
        JSONArray columns = new JSONArray();
        // Pairs alternate column name and value, so cols("name", "b.jpg") gives
        // [{"column":"name","value":"b.jpg"}]; an odd count fails on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            columns.put(new JSONObject().put("column", pairs[i]).put("value", pairs[i + 1]));
        }
        return columns.toString();
    }

    /** A damage report as the page's form sends it: a report_images row a photo, report_info, then submitReport. */
    private String report(String fid, String type, File photo) throws Exception {
        // A fresh random puuid keeps each report distinct, while the fixed time keeps the XML
        // predictable.
        String id = job.getString("id"), puuid = UUID.randomUUID().toString(), time = "2024-05-01 10:00:00";
        // The reportinfo text is "report:<job id>:<puuid>", which the upload check compares
        // against.
        String info = "report:" + id + ":" + puuid;
        // The XML names the photo file only when there is one, and that name becomes the upload's
        // part name.
        String xml = "<report><jobid>" + id + "</jobid><puuid>" + puuid + "</puuid><fid>" + fid + "</fid><type>" + type
                + "</type><user>crew1</user><time>" + time + "</time><lat>40.7355</lat><lon>-74.171</lon><notes>leaning</notes>"
                + (photo == null ? "" : "<image name=\"" + photo.getName() + "\"/>") + "</report>";
        // The image row is written before submitReport and shares the report's puuid, so it exists
        // when the report is submitted.
        if (photo != null) {
            call("insertOrReplaceSql", "report_images", cols("puuid", puuid, "uuid", UUID.randomUUID().toString(),
                    "name", photo.getName(), "path", photo.getPath()));
        }
        // Stored with sent "0", so the tests can watch it turn to "1" once the upload succeeds.
        call("insertOrReplaceSql", "report_info", cols("user", "crew1", "time", time, "jobid", id, "puuid", puuid,
                "lat", "40.7355", "lon", "-74.171", "reportinfo", info, "reportxml", xml, "reportname", type + " " + fid, "sent", "0"));
        call("submitReport", xml, info, puuid);
        return puuid;
    }

    /** The page's "Sync reports" button. */
    private void sync() {
        // As the button does, the job type's HasAssignedFeatures property is read through the
        // bridge and passed into getCompletedReports.
        call("getCompletedReports", call("getBooleanProperty", "ESDA.jobtype." + job.optString("jobtype") + ".HasAssignedFeatures", false));
        // The fetch is finished once GET_COMPLETED_REPORTS_IN_PROGRESS is empty.
        Session.waitFor(GetCompletedReports.GET_COMPLETED_REPORTS_IN_PROGRESS::isEmpty);
    }

    private static File jpeg(File file) throws Exception {
        // A 32 by 24 image with one coloured pixel is enough for a JPEG file with content.
        BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 4, 0xCC2200);
        // Creates the parent folders so nested paths such as gallery/chosen.jpg can be written.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** An app on the device that answers the intent. */
    private void installHandler(Intent intent, String pkg) {
        // Registers a made-up activity with the shadow package manager, so a lookup for this
        // intent finds one handler.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.packageName = pkg;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private String lastScript() {
        // The last script the map's WebView was asked to evaluate, as Robolectric's shadow records
        // it.
        return shadowOf(map.mWebView).getLastEvaluatedJavascript();
    }

    @Test
    public void openingAJobLoadsTheMapPage() throws Exception {
        openPatrol();
        assertEquals("101", job.getString("id"));
        // Opening a job stores its id as the user's lastjob.
        assertEquals("101", one("SELECT lastjob FROM esda_user WHERE login = ?", "crew1"));
    }

    @Test
    public void damageReportReachesTheServerAndIsMarkedSent() throws Exception {
        openPatrol();
        File photo = jpeg(new File(app.getCacheDir(), "pole.jpg"));
        String puuid = report(fid(), "pole", photo);
        Session.waitFor(() -> "1".equals(sent(puuid)));
        // The first recorded reportdamage request holds the multipart fields as name to value.
        Map<String, String> upload = Backend.requests("reportdamage").get(0);
        assertEquals("report:101:" + puuid, upload.get("reportinfo"));
        // The XML goes up as a part named report.xml, and the photo as a part named after its
        // file.
        assertEquals("report.xml", upload.get("reportdata"));
        assertEquals("pole.jpg", upload.get("pole.jpg"));
    }

    @Test
    public void failedUploadLeavesTheReportUnsent() throws Exception {
        openPatrol();
        // Only the next reportdamage request fails, so the first report's upload fails while the
        // second one's succeeds.
        Backend.failNext("reportdamage", 500);
        String failed = report(fid(), "pole", null);
        String next = report(fid(), "wire", null);
        Session.waitFor(() -> "1".equals(sent(next)));
        // The failed report stays unsent, and exactly one reportdamage request is recorded.
        assertEquals("0", sent(failed));
        assertEquals(1, Backend.requests("reportdamage").size());
    }

    @Test
    public void completedReportsReachThePageAndAMissingOneIsRepaired() throws Exception {
        openPatrol();
        String fid = fid();
        // One report names a real feature and the other uses fid "0", so both the feature path and
        // the non-feature path are covered.
        String onFeature = report(fid, "pole", null), atPosition = report("0", "tree", null);
        Session.waitFor(() -> "1".equals(sent(onFeature)) && "1".equals(sent(atPosition)));
        sync();
        assertEquals("0", repaired(onFeature));
        assertEquals("0", repaired(atPosition));
        // After sync, the page is told to update the feature as not repaired, to sync the
        // miscellaneous damage and to redraw the assigned features.
        assertTrue(told("updateFeature(\"" + fid + "\", \"false\", {"));
        assertTrue(told("miscDamageSync("));
        assertTrue(told("window.mapPanel.setAssignedFeatures(window.job.id)"));

        String uuid = one("SELECT uuid FROM completed_reports WHERE puuid = ?", onFeature);
        call("submitRepair", uuid, "pole");
        // Sync again only after a repairDamage request with this uuid is recorded, so the repaired
        // state is on the server.
        Session.waitFor(() -> Backend.requests("repairDamage").stream().anyMatch(r -> uuid.equals(r.get("uuid"))));
        sync();
        assertEquals("1", repaired(onFeature));
        assertEquals("0", repaired(atPosition));
        // A repaired feature is updated with "true" and a "null" report in place of the report
        // object.
        assertTrue(told("updateFeature(\"" + fid + "\", \"true\", \"null\")"));

        // A type that is not feature based leaves the map with its repair, though it names a feature.
        String misc = report(fid, "misc", null);
        Session.waitFor(() -> "1".equals(sent(misc)));
        sync();
        String miscUuid = one("SELECT uuid FROM completed_reports WHERE puuid = ?", misc);
        // The misc report is stored in map_nonfeaturebased after sync, even though it names a
        // feature.
        assertEquals(1, count("map_nonfeaturebased", "uuid = ?", miscUuid));
        call("submitRepair", miscUuid, "misc");
        Session.waitFor(() -> Backend.requests("repairDamage").stream().anyMatch(r -> miscUuid.equals(r.get("uuid"))));
        sync();
        // After the repair and a sync, the row is gone and the page is told to remove it, with the
        // uuid passed as a JSON-quoted string.
        assertEquals(0, count("map_nonfeaturebased", "uuid = ?", miscUuid));
        assertTrue(told("removeFeatureByUuid(" + JSONObject.quote(miscUuid) + ")"));
    }

    @Test
    public void capturedPhotoReachesThePage() throws Exception {
        openPatrol();
        // Camera hardware and permissions are granted, so capturePhoto goes on to start
        // PhotoActivity.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        installHandler(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
        // The provider registered at the MediaStore authority maps the output Uri to a real file
        // that the test can write.
        MediaScanner media = Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        call("capturePhoto");
        Intent toPhoto = Session.next(map);
        ActivityController<PhotoActivity> screen = Robolectric.buildActivity(PhotoActivity.class, toPhoto).setup();
        Intent toCamera = Session.next(screen.get());
        // Writes the picture where the capture intent's EXTRA_OUTPUT points, as a camera app
        // would.
        jpeg(media.file(toCamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class)));
        // The system recreates the screen while the camera app is in front: no second camera, the shot fills the first file.
        PhotoActivity photo = screen.recreate().get();
        assertNull(shadowOf(photo).getNextStartedActivity());
        // Answers request code 1 with RESULT_OK and no data; the shot is already in the output
        // file.
        photo.onActivityResult(1, Activity.RESULT_OK, null);
        assertTrue(photo.isFinishing());
        String shot = shadowOf(photo).getResultIntent().getStringExtra("photo_path");
        assertTrue(new File(shot).length() > 0);
        // Hands the photo screen's result back to the map, as the system would on return.
        shadowOf(map).receiveResult(toPhoto, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        // The page is told to make a thumbnail from the saved file's path, passed as a JSON-quoted
        // string.
        assertEquals("createThumbnail(" + JSONObject.quote(shot) + ")", lastScript());
    }

    @Test
    public void pickedPhotoIsCopiedAndReachesThePage() throws Exception {
        openPatrol();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A gallery handler for ACTION_PICK on external images lets pickPhoto start
        // PhotoPickerActivity.
        installHandler(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "com.example.gallery");
        call("pickPhoto");
        Intent toPicker = Session.next(map);
        PhotoPickerActivity picker = Session.start(PhotoPickerActivity.class, toPicker);
        Intent toGallery = Session.next(picker);
        File chosen = jpeg(new File(app.getCacheDir(), "gallery/chosen.jpg"));
        // The gallery returns a file Uri; the picker's result must name a copy with content.
        shadowOf(picker).receiveResult(toGallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        String copy = shadowOf(picker).getResultIntent().getStringExtra("photo_path");
        assertTrue(new File(copy).length() > 0);
        shadowOf(map).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("createThumbnail(" + JSONObject.quote(copy) + ")", lastScript());
    }

    @Test
    public void scannedQrCodeReachesThePage() throws Exception {
        openPatrol();
        // Draws the encoded text as a 240 by 240 image, black where the QR matrix is set and white
        // elsewhere.
        BitMatrix matrix = new QRCodeWriter().encode("POLE-1001", BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File frame = new File(app.getCacheDir(), "qr.png");
        ImageIO.write(image, "png", frame);
        // The frame file reaches the camera preview through the camera.frame system property,
        // which tearDown clears.
        System.setProperty("camera.frame", frame.getPath());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        call("scanQrCode", "pole");
        Intent toScanner = Session.next(map);
        CodeScannerActivity scanner = Session.start(CodeScannerActivity.class, toScanner);
        // the window shows the preview surface
        SurfaceHolder holder = scanner.mCameraView.getHolder();
        // Calls surfaceCreated on each registered callback, as the window does when the preview
        // surface appears, which starts the scan.
        for (SurfaceHolder.Callback callback : shadowOf(scanner.mCameraView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The scanner finishes by itself once it has decoded the frame.
        Session.waitFor(scanner::isFinishing);
        shadowOf(map).receiveResult(toScanner, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // The page receives the decoded text together with the damage type passed to scanQrCode.
        assertEquals("parseQrCode(\"POLE-1001\", \"pole\")", lastScript());
    }

    @Test
    public void mapDataIsFetchedOnDemandButNotOffline() throws Exception {
        openPatrol();
        String key = job.getString("key"), datakey = job.getString("datakey");
        // Removes the job's features, its tile usage rows, one tile file and both download flags,
        // so both calls below have to fetch.
        db().delete("map_features", "datakey = ?", new String[] {key});
        db().delete("map_tile_usage", "datakey = ?", new String[] {datakey});
        File tile = new File(call("getTileCacheDir") + "14/4816/6158.png");
        tile.delete();
        prefs().edit().remove(app.getString(R.string.pref_features, key)).remove(app.getString(R.string.pref_tiles, datakey)).commit();

        call("getMapFeatures");
        call("getMapTiles");
        // Five features and two tile usage rows are stored, and the removed tile file is back on
        // disk.
        assertEquals("5", one("SELECT count(*) FROM map_features WHERE datakey = ?", key));
        assertEquals("2", one("SELECT count(*) FROM map_tile_usage WHERE datakey = ?", datakey));
        assertTrue(tile.exists());

        // A null active network makes the device offline, so each fetch shows its own toast
        // instead of downloading.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        call("getMapFeatures");
        assertEquals(app.getString(R.string.cannot_download_features), ShadowToast.getTextOfLatestToast());
        call("getMapTiles");
        assertEquals(app.getString(R.string.cannot_download_tiles), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lookupsAnswerFromTheServerElseFromTheTables() throws Exception {
        app = Session.host();
        openPatrol();
        String patrollers = (String) call("getPatrollerLocations");
        assertTrue(patrollers.contains("\"crew2\"") && patrollers.contains("2024-05-01 09:05:00"));
        // When the patrollers request fails, the answer comes from the stored locations: the same
        // count, with the stored signal time on the second entry.
        Backend.failNext("patrollers", 500);
        JSONArray cached = new JSONArray((String) call("getPatrollerLocations"));
        assertEquals(new JSONArray(patrollers).length(), cached.length());
        assertEquals("2024-05-01 09:10:00", cached.getJSONObject(1).getString("signaltime"));

        // The server returns three breadcrumb points; after a failure, only the locally inserted
        // row comes back, with its lat reported as latitude.
        assertEquals(3, new JSONArray((String) call("getBreadcrumbHistory")).length());
        insert("breadcrumb_history", "user", "crew1", "lat", "40.7351", "long", "-74.1701", "time", "2024-05-01 11:00:00",
                "datakey", job.getString("datakey"));
        Backend.failNext("locationHistory", 500);
        JSONArray local = new JSONArray((String) call("getBreadcrumbHistory"));
        assertEquals(1, local.length());
        assertEquals("40.7351", local.getJSONObject(0).getString("latitude"));

        // the app's own ping carries the open job's datakey and no jobid
        LocationManager locations = LocationManager.Instantiator.INSTANCE.instance;
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7361);
        fix.setLongitude(-74.1703);
        fix.setTime(System.currentTimeMillis());
        // The fix is fed to Android's location manager inside the app's location service;
        // Session.quiet runs before and after the ping.
        shadowOf(locations.locationService.mLocationManager).simulateLocation(fix);
        Session.quiet();
        locations.sendPingData();
        Session.quiet();
        // The ping is stored, so the patroller lookup now includes its latitude.
        assertTrue(((String) call("getPatrollerLocations")).contains("40.7361"));

        File photo = jpeg(new File(app.getCacheDir(), "wire.jpg"));
        String puuid = report(fid(), "wire", photo);
        Session.waitFor(() -> "1".equals(sent(puuid)));
        sync();
        // The photo URL comes from the image array of the completed report stored by sync.
        String url = new JSONObject(one("SELECT reportjson FROM completed_reports WHERE puuid = ?", puuid)).getJSONArray("image").getString(0);
        call("downloadReportPhoto", url, "#rp0");
        // the user allows storage
        assertEquals(4, shadowOf(map).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting and then delivering the result lets the deferred download go ahead.
        map.onRequestPermissionsResult(4, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        String saved = call("getPhotosDir") + "wire.jpg";
        // Waits for the second setReportPhoto script; the last one must carry the saved path and
        // the "#rp0" selector.
        Session.waitFor(() -> PageShadow.scripts(map.mWebView).stream().filter(s -> s.startsWith("setReportPhoto(")).count() == 2);
        assertEquals("setReportPhoto(" + JSONObject.quote(saved) + ", \"#rp0\")", lastScript());
        // The saved file is a byte-for-byte copy of the uploaded photo.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(saved).toPath()));
    }

    @Test
    public void customerDataComesFromTheServerThenFromTheTable() throws Exception {
        open("ameren", "lineman", "fieldwork2", "Circuit 101 outage patrol");
        // Removes the stored customer data for job 301, so the first call has to ask the server.
        db().delete("data", "key = ?", new String[] {"customerData301"});
        int asked = Backend.requests("customerData").size();
        String data = (String) call("getCustomerData");
        assertEquals("301", new JSONObject(data).getString("jobid"));
        // Exactly one more customerData request has been recorded.
        assertEquals(asked + 1, Backend.requests("customerData").size());
        Backend.failNext("customerData", 500);
        // When the server fails, the same text comes back from the data table.
        assertEquals(data, call("getCustomerData"));
    }

    @Test
    public void pageSqlAndConfigurationGoThroughTheBridge() throws Exception {
        openPatrol();
        call("insertOrReplaceSql", "report_images", cols("puuid", "p1", "uuid", "u1", "name", "a.jpg", "path", "/p/a.jpg"));
        // The where clause is passed through as raw SQL text.
        call("updateSql", "report_images", cols("name", "b.jpg"), "uuid = 'u1'");
        JSONArray rows = new JSONArray((String) call("executeSelectSQL", "SELECT name, path FROM report_images WHERE puuid = 'p1'"));
        assertEquals("b.jpg", rows.getJSONObject(0).getString("name"));
        assertEquals("/p/a.jpg", rows.getJSONObject(0).getString("path"));
        call("executeSQL", "DELETE FROM report_images WHERE puuid = 'p1'");
        // A select with no rows returns an empty JSON array.
        assertEquals("[]", call("executeSelectSQL", "SELECT name FROM report_images WHERE puuid = 'p1'"));

        assertEquals(true, call("getBooleanProperty", "ESDA.jobtype.1.HasAssignedFeatures", false));
        assertEquals("[\"pole\",\"wire\",\"tree\"]", call("getArrayProperty", "ESDA.jobtype.1.damagetypes"));
        assertEquals("Complete", call("getResource", "complete"));
        // An unknown resource name gives an empty string, not an error.
        assertEquals("", call("getResource", "no_such_string"));
        // Format arguments are passed as a JSON array and filled into the resource string.
        assertEquals("Timesheets for Feeder 12 patrol", call("getResource", "timesheets_title", "[\"Feeder 12 patrol\"]"));
    }

    @Test
    public void mapActionsOpenTheirScreensAndLogOut() throws Exception {
        openPatrol();
        call("startNavigation", "40.735", "-74.172");
        Intent directions = Session.next(map);
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // Navigation is an ACTION_VIEW intent whose data contains daddr=<lat>,<lon>.
        assertTrue(directions.getDataString().contains("daddr=40.735,-74.172"));

        call("showTimesheets");
        assertEquals(TimesheetActivity.class.getName(), Session.next(map).getComponent().getClassName());

        // Showing another job opens a new MapActivity.
        call("showJob", "102", "Feeder 14 inspection", "", "", "inspection", "2", "102", "F14", false);
        assertEquals(MapActivity.class.getName(), Session.next(map).getComponent().getClassName());

        call("setBreadcrumbsOn", true);
        assertEquals(true, call("breadcrumbsOn"));

        call("logout");
        assertEquals(LoginActivity.class.getName(), Session.next(map).getComponent().getClassName());
        // The access token is cleared after logout, so it is polled; the logout request names the
        // user, and the static user name ends up null.
        Session.waitFor(() -> S6Network.accessToken == null);
        assertEquals("crew1", Backend.requests("logout").get(0).get("username"));
        assertNull(MainActivity.mUsername);
    }

    @Test
    public void downloadingJobDataFromTheMapFetchesItThenOpensTheJobList() throws Exception {
        openPatrol();
        db().delete("map_features", "datakey = ?", new String[] {"101"});
        // Removes job 101's features and both of its download flags, so downloadJobData has
        // everything to fetch again.
        prefs().edit().remove("101_features").remove("F12_tiles").commit();

        // Passes a one-element JSON array holding the page's own job.
        call("downloadJobData", new JSONArray().put(job).toString());
        assertEquals(JoblistActivity.class.getName(), Session.next(map).getComponent().getClassName());
        assertEquals("5", one("SELECT count(*) FROM map_features WHERE datakey = ?", "101"));
        // Both the features flag and the tiles flag are set again once the download completes.
        assertTrue(prefs().getBoolean("101_features", false) && prefs().getBoolean("F12_tiles", false));
        assertTrue(map.isFinishing());
    }

    @Test
    public void completingTheJobFromTheMapReturnsToTheJobList() throws Exception {
        openPatrol();
        // Completing the job posts completePatrol with the job id and user, opens the job list
        // with the USERNAME extra and finishes the map.
        call("completeJob", "crew1", job.getString("id"));
        Intent list = Session.next(map);
        assertEquals(JoblistActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("crew1", list.getStringExtra("com.ralrevo.workbench_prod_esda_mobile.USERNAME"));
        Map<String, String> done = Backend.requests("completePatrol").get(0);
        assertEquals("101", done.get("jobid"));
        assertEquals("crew1", done.get("username"));
        assertTrue(map.isFinishing());
    }
}
