// Stand-in for the app's backend server, which cannot be had: the token service at
// https://prod.rostermonster.com/arcos/rest/jwtauth/{login,refreshToken} and the field service at
// https://PROD-da.backend.example/nwa/r/<company>:tmg/services/... (module/esda/mobile, module/esda/client,
// ameren). A small working replacement on the JDK's HttpsServer, serving only the endpoints the app
// calls, computing every answer from the data files in stubs/backend/data (see data/README.txt: how
// to add a user or a job) and from what it has been sent, which it keeps in memory.
//
// Run alone: java -cp <classes>:jts-core.jar -Dbackend.port=8443 backend.Backend
// System properties: backend.port (443), backend.keystore (target/backend/keystore.p12),
// backend.keystore.password (changeit), backend.data (stubs/backend/data), backend.verbose (false).
// Static state belongs to the class loader that loaded this class: tests use one Robolectric sandbox.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class Backend implements HttpHandler {

    private static final String[] PREFIXES = {"/arcos/rest/jwtauth/", "/services/module/esda/mobile/",
            "/services/module/esda/client/", "/services/ameren/"};
    private static final String PHOTO = "/services/module/esda/mobile/reportPhoto/";
    private static final Set<String> RAW_JSON = Set.of("geom", "image");

    private static Backend instance;
    private static HttpsServer server;
    private static ExecutorService executor;
    private static boolean hooked;

    private final Path dataDir;
    private Map<String, Data> companies;
    private final Map<String, String[]> accessTokens = new HashMap<>();   // token -> company, login
    private final Map<String, String[]> refreshTokens = new HashMap<>();
    private final Map<String, List<Map<String, String>>> requests = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private final Map<String, int[]> failures = new HashMap<>();         // endpoint -> status, times

    private record Answer(int status, String type, byte[] body) { }

    private static final class Part {
        String name, filename, contentType;
        byte[] data;

        String text() {
            String cs = contentType == null ? null : contentType.replaceAll("(?i).*charset=([^;\\s]+).*", "$1");
            return new String(data, cs == null || cs.equals(contentType) ? StandardCharsets.UTF_8 : Charset.forName(cs));
        }
    }

    private Backend(Path dataDir) {
        this.dataDir = dataDir;
        this.companies = Data.load(dataDir);
    }

    // ---- static API for tests and the start ---------------------------------------------------

    /** Starts the stand-in once per class loader; a port already bound is logged, not thrown. */
    public static synchronized void start() {
        if (instance != null) {
            return;
        }
        instance = new Backend(Paths.get(System.getProperty("backend.data", "stubs/backend/data")));
        Exception[] error = new Exception[1];
        // Started from a daemon thread, so that the server's dispatcher thread is a daemon too and
        // never holds the JVM open.
        Thread t = new Thread(() -> {
            try {
                open(instance, port());
            } catch (BindException e) {
                System.err.println("[backend] port " + port() + " already bound (by this JVM in another class loader,"
                        + " or by another process): " + e.getMessage());
            } catch (Exception e) {
                error[0] = e;
            }
        }, "backend-start");
        t.setDaemon(true);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (error[0] != null) {
            instance = null;
            throw new IllegalStateException("backend stand-in did not start: " + error[0], error[0]);
        }
        if (!hooked) {
            Runtime.getRuntime().addShutdownHook(new Thread(Backend::stop, "backend-stop"));
            hooked = true;
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
        instance = null;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        if (server == null) {
            System.exit(1);
        }
        System.out.println("[backend] serving https://127.0.0.1:" + port() + " from " + instance.dataDir.toAbsolutePath());
        new CountDownLatch(1).await();
    }

    public static int port() {
        return Integer.getInteger("backend.port", 443);
    }

    /** The fields (query, form or multipart text parts) of each handled request on an endpoint. */
    public static List<Map<String, String>> requests(String endpoint) {
        Backend b = get();
        synchronized (b) {
            return new ArrayList<>(b.requests.getOrDefault(endpoint, Collections.emptyList()));
        }
    }

    /** One line per request received: "METHOD path?query -> status". */
    public static List<String> log() {
        Backend b = get();
        synchronized (b) {
            return new ArrayList<>(b.log);
        }
    }

    /** Reloads the data files and forgets what was sent; issued tokens stay valid. */
    public static void reset() {
        Backend b = get();
        synchronized (b) {
            b.companies = Data.load(b.dataDir);
            b.requests.clear();
            b.log.clear();
            b.failures.clear();
        }
    }

    public static void failNext(String endpoint, int status) {
        failNext(endpoint, status, 1);
    }

    /** Answers the next {@code times} requests on the endpoint with the status instead. */
    public static void failNext(String endpoint, int status, int times) {
        Backend b = get();
        synchronized (b) {
            b.failures.put(endpoint, new int[] {status, times});
        }
    }

    /** Invalidates every access token issued so far (refresh tokens stay valid). */
    public static void expireAccessTokens() {
        Backend b = get();
        synchronized (b) {
            b.accessTokens.clear();
        }
    }

    private static synchronized Backend get() {
        if (instance == null) {
            throw new IllegalStateException("Backend.start() was not called");
        }
        return instance;
    }

    private static void open(Backend b, int port) throws Exception {
        char[] password = System.getProperty("backend.keystore.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("backend.keystore", "target/backend/keystore.p12")))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", b);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.start();
        server = s;
    }

    // ---- request handling ---------------------------------------------------------------------

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Answer a;
        try {
            a = serve(ex);
        } catch (Exception e) {
            e.printStackTrace();
            a = text(500, String.valueOf(e));
        }
        String line = ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + a.status;
        synchronized (this) {
            log.add(line);
        }
        if (Boolean.getBoolean("backend.verbose")) {
            System.out.println("[backend] " + line);
        }
        if (a.type != null) {
            ex.getResponseHeaders().set("Content-Type", a.type);
        }
        ex.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
        if (a.body.length > 0) {
            ex.getResponseBody().write(a.body);
        }
        ex.close();
    }

    private Answer serve(HttpExchange ex) throws Exception {
        String raw = ex.getRequestURI().getRawPath().replaceFirst("^/nwa/r/[^/]+", "");
        String rest = null;
        for (String p : PREFIXES) {
            if (raw.startsWith(p)) {
                rest = raw.substring(p.length());
                break;
            }
        }
        List<String> seg = new ArrayList<>();
        for (String s : (rest == null ? "" : rest).split("/")) {
            seg.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        }
        String endpoint = seg.get(0);
        Map<String, String> fields = new LinkedHashMap<>(form(ex.getRequestURI().getRawQuery()));
        byte[] body = ex.getRequestBody().readAllBytes();
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        List<Part> parts = new ArrayList<>();
        if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            parts = multipart(body, contentType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"));
            for (Part p : parts) {
                fields.put(p.name, p.filename == null ? p.text() : p.filename);
            }
        } else {
            fields.putAll(form(new String(body, StandardCharsets.UTF_8)));
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        synchronized (this) {
            if (raw.startsWith(PREFIXES[0])) {
                Answer failed = failure(endpoint);
                if (failed != null) {
                    return failed;
                }
                record(endpoint, fields);
                return authenticate(endpoint, fields);
            }
            String[] session = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7).trim()) : null;
            if (session == null) {
                return text(401, "unauthorized");
            }
            if (rest == null || endpoint.isEmpty()) {
                return text(404, "not found");
            }
            Answer failed = failure(endpoint);
            if (failed != null) {
                return failed;
            }
            record(endpoint, fields);
            return answer(companies.get(session[0]), session[1], endpoint, rest, seg, fields, parts);
        }
    }

    private Answer failure(String endpoint) {
        int[] f = failures.get(endpoint);
        if (f == null || f[1] <= 0) {
            return null;
        }
        f[1]--;
        return text(f[0], "failed on request of the test");
    }

    private void record(String endpoint, Map<String, String> fields) {
        requests.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(fields);
    }

    private Answer authenticate(String endpoint, Map<String, String> f) {
        if ("login".equals(endpoint)) {
            Data co = companies.get(f.get("company"));
            if (co == null || f.get("password") == null || !f.get("password").equals(co.passwords.get(f.get("loginId")))) {
                return text(401, "invalid user or password");
            }
            return tokens(co.name, f.get("loginId"), ",\"params\":{\"141\":" + q(co.name + ":tmg") + "}");
        } else if ("refreshToken".equals(endpoint)) {
            String[] s = refreshTokens.get(f.get("refreshToken"));
            if (s == null || (f.get("company") != null && !f.get("company").equals(s[0]))) {
                return text(401, "unknown refresh token");
            }
            return tokens(s[0], s[1], "");
        }
        return text(404, "not found");
    }

    private Answer tokens(String company, String login, String more) {
        String access = "a-" + UUID.randomUUID(), refresh = "r-" + UUID.randomUUID();
        accessTokens.put(access, new String[] {company, login});
        refreshTokens.put(refresh, new String[] {company, login});
        return json("{\"accessToken\":" + q(access) + ",\"refreshToken\":" + q(refresh) + more + "}");
    }

    private Answer answer(Data co, String login, String endpoint, String rest, List<String> seg,
            Map<String, String> f, List<Part> parts) throws Exception {
        String arg = seg.size() > 1 ? seg.get(1) : "";
        switch (endpoint) {
            case "connection":
                return text(200, "ok");
            case "properties":
                return new Answer(200, "text/plain; charset=UTF-8", co.propertiesText);
            case "editables":
                return json(co.text("editables.json", "{}"));
            case "messages":
                return json(co.text("messages.json", "{}"));
            case "storms":
                return json(co.text("storms.json", "[]"));
            case "symbols":
                return symbols(co);
            case "get":
                return jobs(co, f.getOrDefault("login", login));
            case "status": {
                Data.Job j = co.job(f.get("jobid"));
                return j == null ? text(404, "no such job") : text(200, co.status(j));
            }
            case "setJobStatus":
                co.statuses.put(f.get("jobid"), f.getOrDefault("status", ""));
                return text(200, "");
            case "completePatrol":
                co.completed.add(f.get("jobid"));
                if (!"true".equals(f.get("unassign"))) {
                    co.statuses.put(f.get("jobid"), "completed");
                }
                return text(200, "");
            case "patrolAssignment":
                return assign(co, f.getOrDefault("username", login), f);
            case "feeders":
                return json(array(co.datakeys.stream().map(d -> q(d[0])).distinct()));
            case "datakeys":
                return json("{" + co.datakeys.stream().filter(d -> d[1].equals(arg))
                        .map(d -> q(d[0]) + ":" + q(d[2])).collect(Collectors.joining(",")) + "}");
            case "datakeysForUser":
                return json(array(co.datakeys.stream().filter(d -> d[3].isEmpty() || Arrays.asList(d[3].split("\\s*,\\s*")).contains(arg))
                        .map(d -> array(Stream.of(q(d[0]), q(d[2]), q(d[1]))))));
            case "datakeysAtLocation":
                return datakeysAt(co, Double.parseDouble(arg), Double.parseDouble(seg.get(2)));
            case "reportdamage":
                return report(co, login, parts);
            case "reports":
                return reports(co, Collections.singleton(f.get("jobid")));
            case "feederDamageReports":
                return reports(co, co.jobs.stream().filter(j -> j.datakey.equals(f.get("feeder"))).map(j -> j.id).collect(Collectors.toSet()));
            case "repairDamage":
                co.repaired.add(f.get("uuid"));
                return text(200, "");
            case "reportPhoto": {
                Data.Report r = co.reports.get(arg);
                byte[] image = r == null || seg.size() < 3 ? null : r.images.get(seg.get(2));
                return image == null ? text(404, "no such photo") : new Answer(200, "image/jpeg", image);
            }
            case "setUserStatus":
                co.userStatuses.put(f.getOrDefault("username", login), f.getOrDefault("status", ""));
                return text(200, "");
            case "resetUserStatus":
                co.userStatuses.remove(f.getOrDefault("username", login));
                return text(200, "");
            case "logout":
                return text(200, "");
            case "simplePing":
                ping(co, login, f);
                return text(204, "");
            case "addTimesheetEntry": {
                Map<String, String> entry = new LinkedHashMap<>(f);
                entry.putIfAbsent("uuid", UUID.randomUUID().toString());
                entry.putIfAbsent("username", login);
                co.timesheets.put(entry.get("uuid"), entry);
                return text(200, "");
            }
            case "removeTimesheetEntry":
                co.timesheets.remove(f.get("uuid"));
                return text(200, "");
            case "patrollers":
                return patrollers(co, f.get("jobid"));
            case "locationHistory":
                return json(array(co.pings.stream().filter(p -> p[2].equals(f.get("datakey")))
                        .sorted((a, b) -> a[5].compareTo(b[5]))
                        .map(p -> "{\"latitude\":" + num(p[3]) + ",\"longitude\":" + num(p[4]) + ",\"signaltime\":" + q(p[5])
                                + ",\"datakey\":" + q(p[2]) + ",\"login\":" + q(p[0]) + "}")));
            case "jobFeatures":
                return json(array(co.jobFeatures.stream().filter(r -> r[0].equals(arg)).map(r -> num(r[1]))));
            case "jobFeatureUUIDs":
                return json(array(co.jobFeatures.stream().filter(r -> r[0].equals(arg) && !r[2].isEmpty()).map(r -> q(r[2]))));
            case "customerData":
                return co.customerData.stream().filter(r -> r[0].equals(arg)).findFirst()
                        .map(r -> json(r[1])).orElse(text(404, "no customer data for job " + arg));
            case "networkTreeForJobid":
                return json(array(co.networkTree.stream().filter(r -> r[0].equals(arg))
                        .map(r -> "{\"circuit\":" + q(r[1]) + ",\"device\":" + q(r[2]) + ",\"latitude\":" + num(r[3])
                                + ",\"longitude\":" + num(r[4]) + ",\"jobid\":" + q(r[0]) + "}")));
            case "mapFeatures": {
                String datakey = seg.size() > 3 && "jobid".equals(seg.get(2)) ? datakeyOfJob(co, seg.get(3)) : seg.size() > 2 ? seg.get(2) : null;
                if (datakey == null) {
                    return text(404, "no such datakey or job");
                }
                return new Answer(200, "application/octet-stream",
                        Transport.features(co.types, co.features.getOrDefault(datakey, Collections.emptyList())));
            }
            case "mapTiles":
                return tiles(co, arg);
            default:
                for (String k : co.props.stringPropertyNames()) {
                    if (k.toLowerCase(Locale.ROOT).matches("esda\\.dialog\\..+\\.endpoint") && co.props.getProperty(k).trim().equals(rest)) {
                        return text(200, "");
                    }
                }
                return text(404, "not found");
        }
    }

    // ---- endpoints --------------------------------------------------------------------------

    private static Answer jobs(Data co, String login) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jobs>\n");
        for (Data.Job j : co.jobs) {
            if (j.login.equals(login) && !co.completed.contains(j.id)) {
                xml.append("  <job id=").append(x(j.id)).append(" name=").append(x(j.name)).append(" lat=").append(x(j.lat))
                        .append(" long=").append(x(j.lon)).append(" type=").append(x(j.type)).append(" jobtype=")
                        .append(x(j.jobtype)).append(" datakey=").append(x(j.datakey)).append("/>\n");
            }
        }
        return new Answer(200, "application/xml; charset=UTF-8", xml.append("</jobs>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** patrolAssignment: feeder (a datakey), username, jobtype "<code>:<name>", stormid. */
    private static Answer assign(Data co, String login, Map<String, String> f) {
        String feeder = f.getOrDefault("feeder", "").trim();
        String jobtype = co.jobtypeForCode(f.getOrDefault("jobtype", "").split(":")[0].trim());
        String[] key = co.datakeys.stream().filter(d -> d[0].equalsIgnoreCase(feeder))
                .sorted((a, b) -> Boolean.compare(!a[1].equals(jobtype), !b[1].equals(jobtype))).findFirst().orElse(null);
        if (key == null) {
            return text(200, "Feeder not found.");
        }
        for (Data.Job j : co.jobs) {
            if (j.login.equals(login) && j.datakey.equals(key[0]) && j.jobtype.equals(jobtype) && !co.completed.contains(j.id)) {
                return text(200, "success");
            }
        }
        Data.Job j = new Data.Job();
        j.id = String.valueOf(co.nextJobId++);
        j.login = login;
        String typeName = co.prop("ESDA.jobtype." + jobtype + ".name");
        j.name = key[2] + " " + (typeName == null ? jobtype : typeName).toLowerCase(Locale.ROOT);
        j.type = typeName == null ? jobtype : typeName.toLowerCase(Locale.ROOT);
        j.jobtype = jobtype;
        j.datakey = key[0];
        j.status = "";
        List<Data.Feature> features = co.features.getOrDefault(key[0], Collections.emptyList());
        Point c = new GeometryFactory().buildGeometry(features.stream().map(ft -> ft.geom).collect(Collectors.toList())).getCentroid();
        j.lat = c.isEmpty() ? "0" : String.format(Locale.ROOT, "%.4f", c.getY());
        j.lon = c.isEmpty() ? "0" : String.format(Locale.ROOT, "%.4f", c.getX());
        co.jobs.add(j);
        return text(200, "success");
    }

    private static Answer datakeysAt(Data co, double lat, double lon) {
        Geometry point = new GeometryFactory().createPoint(new Coordinate(lon, lat));
        Set<String> rows = new LinkedHashSet<>();
        co.features.forEach((datakey, features) -> {
            if (features.stream().anyMatch(ft -> ft.geom.isWithinDistance(point, 0.01))) {
                co.datakeys.stream().filter(d -> d[0].equals(datakey)).forEach(d -> rows.add(array(Stream.of(q(datakey), q(d[1])))));
                co.jobs.stream().filter(j -> j.datakey.equals(datakey)).forEach(j -> rows.add(array(Stream.of(q(datakey), q(j.jobtype)))));
            }
        });
        return json(array(rows.stream()));
    }

    private static String datakeyOfJob(Data co, String id) {
        Data.Job j = co.job(id);
        return j == null ? null : j.datakey;
    }

    /**
     * reportdamage: part reportinfo "<x>:<jobid>[:<name>=<value>]...", part reportdata (report XML),
     * and one part per photo. Every element with a uuid (attribute or child) is one damage entry,
     * else the whole report is one; the other attributes and leaf elements are its fields.
     */
    private static Answer report(Data co, String login, List<Part> parts) throws Exception {
        Map<String, Part> byName = new LinkedHashMap<>();
        parts.forEach(p -> byName.put(p.name, p));
        Part infoPart = byName.get("reportinfo");
        String[] info = infoPart == null ? new String[0] : infoPart.text().split(":");
        if (info.length < 2) {
            return text(400, "reportinfo must be <x>:<jobid>...");
        }
        Map<String, String> infoFields = new HashMap<>();
        for (String s : info) {
            if (s.contains("=")) {
                infoFields.put(s.substring(0, s.indexOf('=')).trim(), s.substring(s.indexOf('=') + 1).trim());
            }
        }
        byte[] xml = byName.containsKey("reportdata") ? byName.get("reportdata").data : new byte[0];
        Map<String, String> common = new LinkedHashMap<>();
        List<Map<String, String>> entries = new ArrayList<>();
        String rootName = "report";
        try (InputStream in = new ByteArrayInputStream(xml)) {
            // From the bytes: the XML names its own encoding (the app declares ISO-8859-1 on the part
            // but writes the platform's UTF-8).
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newDefaultInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            javax.xml.parsers.DocumentBuilder parser = dbf.newDocumentBuilder();
            parser.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());   // errors throw, unprinted
            Element root = parser.parse(in).getDocumentElement();
            rootName = root.getTagName();
            collect(root, common, entries, true);
        } catch (Exception e) {   // an empty or broken report XML leaves the fields to reportinfo
            System.err.println("[backend] report XML not parsed: " + e);
        }
        List<Part> photos = parts.stream().filter(p -> p.filename != null && !"reportdata".equals(p.name)).collect(Collectors.toList());
        String puuid = common.getOrDefault("puuid", infoFields.get("puuid"));
        if (puuid == null && !photos.isEmpty()) {
            puuid = photos.get(0).name.replaceFirst("(_\\d+)?\\.[^.]*$", "");
        }
        if (puuid == null) {
            puuid = UUID.nameUUIDFromBytes((String.join(":", info) + new String(xml, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)).toString();
        }
        if (co.reports.containsKey(puuid)) {
            return text(200, "");   // a resend: kept once
        }
        Data.Report r = new Data.Report();
        r.jobid = info[1].trim();
        r.puuid = puuid;
        photos.forEach(p -> r.images.put(p.filename, p.data));
        if (entries.isEmpty()) {
            entries.add(new LinkedHashMap<>());
        }
        String images = array(r.images.keySet().stream().map(n -> q(PHOTO + enc(r.puuid) + "/" + enc(n))));
        for (int i = 0; i < entries.size(); i++) {
            Map<String, String> e = new LinkedHashMap<>(common);
            e.putAll(entries.get(i));
            e.putIfAbsent("uuid", entries.size() == 1 ? puuid : puuid + "-" + i);
            e.put("puuid", puuid);
            e.putIfAbsent("type", infoFields.getOrDefault("type", rootName));
            e.putIfAbsent("fid", infoFields.getOrDefault("fid", "0"));
            e.putIfAbsent("assessor", login);
            e.putIfAbsent("reportdate", String.valueOf(System.currentTimeMillis()));
            String lat = e.getOrDefault("latitude", e.get("lat")), lon = e.getOrDefault("longitude", e.getOrDefault("lon", e.get("long")));
            if (lat != null && lon != null && !e.containsKey("geom")) {
                e.put("geom", "{\"type\":\"Point\",\"point\":{\"latitude\":" + num(lat) + ",\"longitude\":" + num(lon) + "}}");
            }
            if (!r.images.isEmpty()) {
                e.put("image", images);
            }
            r.entries.add(e);
        }
        co.reports.put(puuid, r);
        return text(200, "");
    }

    private static void collect(Element e, Map<String, String> into, List<Map<String, String>> entries, boolean root) {
        if (!root && (e.hasAttribute("uuid") || e.getElementsByTagName("uuid").getLength() > 0)) {
            Map<String, String> entry = new LinkedHashMap<>();
            collect(e, entry, new ArrayList<>(), true);
            entries.add(entry);
            return;
        }
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            into.putIfAbsent(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element c = (Element) n;
                boolean leaf = c.getAttributes().getLength() == 0 && c.getElementsByTagName("*").getLength() == 0;
                if (leaf) {
                    into.putIfAbsent(c.getTagName(), c.getTextContent().trim());
                } else {
                    collect(c, into, entries, false);
                }
            }
        }
    }

    /** reports: {"<type>":[{uuid,puuid,type,fid,assessor,reportdate,...}]} for the jobs, less the repaired. */
    private static Answer reports(Data co, Set<String> jobids) {
        Map<String, List<String>> byType = new TreeMap<>();
        for (Data.Report r : co.reports.values()) {
            if (jobids.contains(r.jobid)) {
                for (Map<String, String> e : r.entries) {
                    if (!co.repaired.contains(e.get("uuid"))) {
                        byType.computeIfAbsent(e.get("type"), k -> new ArrayList<>()).add(object(e));
                    }
                }
            }
        }
        return json("{" + byType.entrySet().stream().map(t -> q(t.getKey()) + ":" + array(t.getValue().stream()))
                .collect(Collectors.joining(",")) + "}");
    }

    /** simplePing: keeps login, jobid, datakey, position and time when a position is given. */
    private static void ping(Data co, String login, Map<String, String> f) {
        String lat = first(f, "latitude", "lat"), lon = first(f, "longitude", "lon", "long");
        if (lat == null || lon == null) {
            return;
        }
        String user = first(f, "login", "username", "user");
        String time = first(f, "signaltime", "time", "timestamp");
        co.pings.add(new String[] {user == null ? login : user, Objects.toString(first(f, "jobid"), ""), String.valueOf(first(f, "datakey")),
                num(lat), num(lon), time == null ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) : time});
    }

    /** patrollers: each login's latest ping for the job, by its jobid or, without one, by the job's datakey. */
    private static Answer patrollers(Data co, String jobid) {
        Map<String, String[]> last = new TreeMap<>();
        Data.Job job = co.job(jobid);
        for (String[] p : co.pings) {
            boolean forJob = p[1].equals(jobid) || p[1].isEmpty() && job != null && p[2].equals(job.datakey);
            if (forJob && (!last.containsKey(p[0]) || last.get(p[0])[5].compareTo(p[5]) <= 0)) {
                last.put(p[0], p);
            }
        }
        return json(array(last.values().stream().map(p -> "{\"login\":" + q(p[0]) + ",\"signaltime\":" + q(p[5])
                + ",\"geom\":{\"point\":{\"latitude\":" + num(p[3]) + ",\"longitude\":" + num(p[4]) + "}}}")));
    }

    /** mapTiles: every tiles/<datakey>/<z>/<x>/<y>.png, hash = ASCII hex SHA-1 of the PNG bytes. */
    private static Answer tiles(Data co, String datakey) throws Exception {
        Transport t = new Transport(Transport.MAP_TILE);
        Path dir = co.dir.resolve("tiles").resolve(datakey);
        if (!datakey.isEmpty() && !datakey.contains("..") && Files.isDirectory(dir)) {
            List<int[]> tiles = new ArrayList<>();
            try (Stream<Path> files = Files.walk(dir)) {
                files.map(p -> dir.relativize(p).toString().replace('\\', '/')).filter(p -> p.matches("\\d+/\\d+/\\d+\\.png"))
                        .forEach(p -> tiles.add(Arrays.stream(p.replace(".png", "").split("/")).mapToInt(Integer::parseInt).toArray()));
            }
            tiles.sort((a, b) -> Arrays.compare(a, b));
            for (int[] z : tiles) {
                byte[] png = Files.readAllBytes(dir.resolve(z[0] + "/" + z[1] + "/" + z[2] + ".png"));
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-1").digest(png)) {
                    hex.append(String.format("%02x", b));
                }
                t.tile(z[0], z[1], z[2], png, hex.toString().getBytes(StandardCharsets.US_ASCII));
            }
        }
        return new Answer(200, "application/octet-stream", t.toByteArray());
    }

    /** symbols: a zip of the company's symbols folder (images and configuration.json). */
    private static Answer symbols(Data co) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.list(co.dir.resolve("symbols"))) {
            for (Path p : (Iterable<Path>) files.sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(p.getFileName().toString()));
                zip.write(Files.readAllBytes(p));
                zip.closeEntry();
            }
        }
        return new Answer(200, "application/zip", bytes.toByteArray());
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static List<Part> multipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= body.length && body[at + delimiter.length] != '-') {
            int start = at + delimiter.length + 2, next = indexOf(body, delimiter, start), head = indexOf(body, blank, start);
            if (next < 0 || head < 0 || head > next) {
                break;
            }
            Part p = new Part();
            for (String h : new String(body, start, head - start, StandardCharsets.ISO_8859_1).split("\r\n")) {
                String lower = h.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    p.name = h.replaceAll("(?i).*[; ]name=\"([^\"]*)\".*", "$1");
                    p.filename = lower.contains("filename=") ? h.replaceAll("(?i).*filename=\"([^\"]*)\".*", "$1") : null;
                } else if (lower.startsWith("content-type:")) {
                    p.contentType = h.substring(13).trim();
                }
            }
            p.data = Arrays.copyOfRange(body, head + 4, next - 2);
            parts.add(p);
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String enc(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String first(Map<String, String> f, String... keys) {
        for (String k : keys) {
            if (f.get(k) != null && !f.get(k).isEmpty()) {
                return f.get(k);
            }
        }
        return null;
    }

    private static Answer text(int status, String s) {
        return new Answer(status, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static Answer json(String s) {
        return new Answer(200, "application/json; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static String array(Stream<String> items) {
        return "[" + items.collect(Collectors.joining(",")) + "]";
    }

    /** A JSON object of string fields; JSON-looking values of geom and image stay JSON. */
    private static String object(Map<String, String> m) {
        return "{" + m.entrySet().stream().map(e -> q(e.getKey()) + ":" + (RAW_JSON.contains(e.getKey())
                && e.getValue().trim().matches("(?s)\\{.*\\}|\\[.*\\]") ? e.getValue() : q(e.getValue())))
                .collect(Collectors.joining(",")) + "}";
    }

    private static String num(String s) {
        try {
            double d = Double.parseDouble(s.trim());
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
        } catch (RuntimeException e) {
            return q(s);
        }
    }

    static String q(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default: b.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return b.append('"').toString();
    }

    private static String x(String s) {
        return "\"" + (s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")) + "\"";
    }
}
