package com.ralrevo.workbench_prod_esda_mobile;

import static host.Session.count;
import static host.Session.db;
import static host.Session.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;

import com.google.android.gms.common.util.CollectionUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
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

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;

import backend.Backend;
import host.AppTestRunner;
import host.Session;

/** The parts the jobs rest on: requests, stored properties, the login row, map streams. */
@RunWith(AppTestRunner.class)
public class CoreTest {

    private static final Path DATA = Paths.get(System.getProperty("backend.data", "stubs/backend/data"), "acme");

    private Application app;
    private LoginActivity login;
    private final Job job = new Job("101", "40.7355", "-74.1710", "patrol", "1", "Feeder 12 patrol", "F12", "101", false);

    @Before
    public void setUp() {
        app = Session.device();
        login = Session.login("acme", "crew1", "fieldwork1");
        Session.next(login);
    }

    @After
    public void tearDown() {
        Session.quiet();
    }

    /** What a callback was told, in order. */
    private static final class Record extends Callback {
        final List<Object> calls = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void success(Object data) {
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

    private static void run(Runnable runnable) throws InterruptedException {
        Thread thread = new Thread(runnable);
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestsReachTheirCallbacksAndFailedPostsAreCached() throws Exception {
        Record ok = new Record();
        new Request.GET(app, S6URL.getJobStatus("101"), ok, null).execute();
        Session.waitFor(() -> ok.calls.size() == 2);
        assertEquals(Arrays.asList("data:active", "success"), ok.calls);

        Backend.failNext("status", 500);
        Record failed = new Record();
        new Request.GET(app, S6URL.getJobStatus("101"), failed, null).execute();
        Session.waitFor(() -> !failed.calls.isEmpty());
        assertEquals(Collections.singletonList("failure"), failed.calls);

        Backend.failNext("setJobStatus", 500);
        Map<String, String> fields = new HashMap<>();
        fields.put("jobid", "101");
        fields.put("status", "Onsite");
        new Request.POST(app, S6URL.setJobStatus(), fields, true).execute();
        String url = S6URL._base + S6URL.setJobStatus();
        Session.waitFor(() -> count("cached_request", "url = ?", url) == 1);
        JSONObject data = new JSONObject(Session.one("SELECT data FROM cached_request WHERE url = ?", url));
        assertEquals("101", data.getString("jobid"));
        assertEquals("Onsite", data.getString("status"));

        File saved = new File(app.getCacheDir(), "messages.json");
        Record save = new Record();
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

        S6Properties.mInstance.clear();
        MainActivity.mEditables = new JSONObject();
        new RemoteProperties(null, "acme", app).loadCached();
        assertEquals(properties, new HashMap<>(S6Properties.mInstance));
        for (String table : new String[]{"unaccept_reasons", "nrgcore.user_statuses"}) {
            assertEquals(editables.getJSONArray(table).toString(), MainActivity.mEditables.getJSONArray(table).toString());
        }
    }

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
        assertTrue(Long.parseLong(row[2]) < 60);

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

    @Test
    public void tileStreamFillsTheTablesFilesAndFlag() throws Exception {
        MapData data = new MapData(login, job, null);
        run(new TilesRunnable(data));

        assertEquals(Boolean.TRUE, data._tilesLoaded);
        try (Cursor rows = db().rawQuery("SELECT u.z, u.x, u.y, image FROM map_tile_usage u JOIN map_tile_lookup USING (z, x, y) "
                + "JOIN map_tiles USING (hash) WHERE datakey = ? ORDER BY y", new String[]{"F12"})) {
            assertEquals(2, rows.getCount());
            for (int y = 6158; rows.moveToNext(); y++) {
                assertEquals("14/4816/" + y, rows.getString(0) + "/" + rows.getString(1) + "/" + rows.getString(2));
                byte[] png = Files.readAllBytes(DATA.resolve("tiles/F12/14/4816/" + y + ".png"));
                assertArrayEquals(png, rows.getBlob(3));
                assertArrayEquals(png, Files.readAllBytes(new File(app.getFilesDir(), "tilecache/14/4816/" + y + ".png").toPath()));
            }
        }
        assertTrue(prefs().getBoolean("F12_tiles", false));
    }

    private static void str(DataOutputStream out, String s) throws Exception {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static void feature(DataOutputStream out, int fid, int field) throws Exception {
        byte[] wkb = new WKBWriter().write(new WKTReader(new GeometryFactory()).read("POINT (-74.17 40.73)"));
        out.writeByte(0xA1);
        out.writeInt(fid);
        out.writeInt(wkb.length);
        out.write(wkb);
        str(out, "Pole " + fid);
        str(out, "{}");
        out.writeByte(field);
    }

    @Test
    public void featureStreamWithAnUnknownFieldStoresNothing() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write("sam6".getBytes(StandardCharsets.US_ASCII));
        out.writeShort(0);
        out.writeShort(2);
        out.writeByte(0xA0);
        out.writeByte(0);
        out.writeInt(4);
        str(out, "Pole");
        str(out, "#ff0000");
        feature(out, 7, 0xBF);
        feature(out, 8, 0xB9);
        out.writeByte(0xBF);
        out.writeByte(0xAF);
        out.writeInt(0);

        List<String> paths = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            S6URL._base = "http://127.0.0.1:" + server.getAddress().getPort();
            MapData data = new MapData(login, job, null);
            Record told = new Record();
            run(new FeaturesRunnable(data, told));

            assertEquals(Collections.singletonList("/services/module/esda/client/mapFeatures/utm/F12"), paths);
            assertEquals(Boolean.FALSE, data._featuresLoaded);
            assertTrue(told.calls.isEmpty());
        } finally {
            server.stop(0);
        }
        assertEquals(0, count("map_features"));
        assertEquals(0, count("map_featuretypes"));
        assertFalse(prefs().contains("101_features"));
    }
}
