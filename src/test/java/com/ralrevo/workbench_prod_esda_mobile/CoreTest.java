/*
 * Exercises requests, stored properties and the login row against Backend, using Session helpers.
 * setUp logs in with one account before every test, so the properties are already loaded and the
 * esda_user row exists. Requests run asynchronously: the tests record callback calls in a Record
 * and poll with Session.waitFor until the expected calls or rows appear. tearDown quiets whatever
 * is still pending, so work does not carry over into the next test.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import static host.Session.count;
import static host.Session.db;
import static host.Session.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import com.google.android.gms.common.util.CollectionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import backend.Backend;
import host.AppTestRunner;
import host.Session;

/** The parts the jobs rest on: requests, stored properties, the login row. */
@RunWith(AppTestRunner.class)
public class CoreTest {

    /**
     * The folder Backend serves this login's data from; the system property backend.data overrides
     * it. Tests compare what the app saved against these files.
     */
    private static final Path DATA = Paths.get(System.getProperty("backend.data", "stubs/backend/data"), "acme");

    private Application app;

    @Before
    public void setUp() {
        app = Session.device();
        // Logging in here runs the property load that the second test checks, and writes the row
        // that the login test reads.
        Session.next(Session.login("acme", "crew1", "fieldwork1"));
    }

    @After
    public void tearDown() {
        Session.quiet();
    }

    /** What a callback was told, in order. */
    private static final class Record extends Callback {
        /**
         * Synchronized because callbacks arrive on request threads while waitFor reads the list
         * from the test thread.
         */
        final List<Object> calls = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void success(Object data) {
            // The "data:" prefix tells a payload apart from the plain success() call; a null
            // payload shows up as "data:null".
            calls.add("data:" + data);
        }

        @Override
        public void success() {
            calls.add("success");
        }

        @Override
        public void failure() {
            calls.add("failure");
        }
    }

    @Test
    public void requestsReachTheirCallbacksAndFailedPostsAreCached() throws Exception {
        Record ok = new Record();
        new Request.GET(app, S6URL.getJobStatus("101"), ok, null).execute();
        // A GET that succeeds calls success(data) and then success(), so the test waits for two
        // entries.
        Session.waitFor(() -> ok.calls.size() == 2);
        assertEquals(Arrays.asList("data:active", "success"), ok.calls);

        // The next "status" request answers 500, and the callback gets only failure(), with no
        // data call.
        Backend.failNext("status", 500);
        Record failed = new Record();
        new Request.GET(app, S6URL.getJobStatus("101"), failed, null).execute();
        Session.waitFor(() -> !failed.calls.isEmpty());
        assertEquals(Collections.singletonList("failure"), failed.calls);

        // A POST with the cache flag set that gets a 500 is stored in cached_request under the
        // full URL (base plus path), with its fields kept as JSON in data.
        Backend.failNext("setJobStatus", 500);
        Map<String, String> fields = new HashMap<>();
        fields.put("jobid", "101");
        fields.put("status", "Onsite");
        new Request.POST(app, S6URL.setJobStatus(), fields, true).execute();
        String url = S6URL._base + S6URL.setJobStatus();
        // The POST has no callback, so the test waits for the cached row instead.
        Session.waitFor(() -> count("cached_request", "url = ?", url) == 1);
        JSONObject data = new JSONObject(Session.one("SELECT data FROM cached_request WHERE url = ?", url));
        assertEquals("101", data.getString("jobid"));
        assertEquals("Onsite", data.getString("status"));

        File saved = new File(app.getCacheDir(), "messages.json");
        Record save = new Record();
        // Given a file path, the GET writes the body to that file and passes null to
        // success(data).
        new Request.GET(app, S6URL.getMessages(), save, saved.getPath()).execute();
        Session.waitFor(() -> save.calls.size() == 2);
        assertEquals(Arrays.asList("data:null", "success"), save.calls);
        // The stand-in answers the file's text trimmed.
        assertEquals(new String(Files.readAllBytes(DATA.resolve("messages.json")), StandardCharsets.UTF_8).trim(),
                new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void cachedPropertiesMatchTheLoadedOnes() throws Exception {
        // The login ran RemoteProperties.load().
        Map<Object, Object> properties = new HashMap<>(S6Properties.mInstance);
        assertEquals("Patrol", properties.get("esda.jobtype.1.name"));
        JSONObject editables = new JSONObject(new String(Files.readAllBytes(DATA.resolve("editables.json")), StandardCharsets.UTF_8));
        assertEquals(editables.getJSONArray("unaccept_reasons").toString(), MainActivity.mEditables.getJSONArray("unaccept_reasons").toString());
        assertArrayEquals(Files.readAllBytes(DATA.resolve("symbols/pole_damage.png")),
                Files.readAllBytes(new File(app.getFilesDir(), "symbols/acme/pole_damage.png").toPath()));
        String symbolInfo = new String(Files.readAllBytes(DATA.resolve("symbols/configuration.json")), StandardCharsets.UTF_8);
        assertEquals(new JSONObject(symbolInfo).toString(), new JSONObject(prefs().getString("acme_symbol_info", "{}")).toString());
        // A symbols zip that lists no folders still unpacks the entries inside them.
        File zip = new File(app.getCacheDir(), "nested.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("icons/pole.png"));
            out.write(Files.readAllBytes(DATA.resolve("symbols/pole_damage.png")));
        }
        CollectionUtils.unzip(zip.getPath(), new File(app.getFilesDir(), "symbols/acme").getPath());
        assertTrue(new File(app.getFilesDir(), "symbols/acme/icons/pole.png").length() > 0);

        // Clears what load() set, so that loadCached alone must restore identical properties and
        // editables from what load() saved.
        S6Properties.mInstance.clear();
        MainActivity.mEditables = new JSONObject();
        new RemoteProperties(null, "acme", app).loadCached();
        assertEquals(properties, new HashMap<>(S6Properties.mInstance));
        for (String table : new String[]{"unaccept_reasons", "nrgcore.user_statuses"}) {
            assertEquals(editables.getJSONArray(table).toString(), MainActivity.mEditables.getJSONArray(table).toString());
        }
    }

    /**
     * Returns the stored hash, lastjob, the seconds since logintime as SQLite computes them, and
     * the total number of esda_user rows; a logintime one hour old gives 3600.
     */
    private String[] userRow() {
        try (Cursor row = db().rawQuery("SELECT password_hash, lastjob, strftime('%s', 'now') - strftime('%s', logintime), "
                + "(SELECT COUNT(*) FROM esda_user) FROM esda_user WHERE login = ?", new String[]{"crew1"})) {
            assertTrue(row.moveToFirst());
            return new String[]{row.getString(0), row.getString(1), row.getString(2), row.getString(3)};
        }
    }

    @Test
    public void onlineLoginStoresTheHashAndTimeAndKeepsTheLastJob() {
        String[] row = userRow();
        assertEquals(CollectionUtils.hash("fieldwork1"), row[0]);
        // Under 60 seconds means this login has just written the time.
        assertTrue(Long.parseLong(row[2]) < 60);

        // Sets an old logintime and a lastjob, then logs in again: the time must be refreshed,
        // lastjob kept, and no second row added, so the count stays 1.
        ContentValues values = new ContentValues();
        values.put("lastjob", "101");
        values.put("logintime", "2000-01-01 00:00:00");
        db().update("esda_user", values, "login = ?", new String[]{"crew1"});
        Session.next(Session.login("acme", "crew1", "fieldwork1"));

        row = userRow();
        assertEquals("101", row[1]);
        assertTrue(Long.parseLong(row[2]) < 60);
        assertEquals("1", row[3]);
    }
}
