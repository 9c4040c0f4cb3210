// Part of the backend stand-in (see Backend.java): the data files of one company, read from
// <backend.data>/<company>/, plus what the stand-in has been sent for that company.
package backend;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

final class Data {

    static final class Job {
        String id, login, name, lat, lon, type, jobtype, datakey, status;
    }

    static final class FeatureType {
        int id, flags;
        String name, color, symbol;
    }

    static final class Feature {
        int fid, typeId;
        String description, attr;
        Geometry geom;
    }

    /** One report (one puuid) received on reportdamage. */
    static final class Report {
        String jobid, puuid;
        final List<Map<String, String>> entries = new ArrayList<>();
        final Map<String, byte[]> images = new LinkedHashMap<>();
    }

    final String name;
    final Path dir;
    final Map<String, String> passwords = new HashMap<>();
    final List<Job> jobs = new ArrayList<>();
    final Properties props = new Properties();
    final byte[] propertiesText;
    final Map<Integer, FeatureType> types = new TreeMap<>();
    final Map<String, List<Feature>> features = new TreeMap<>();
    final List<String[]> datakeys;      // datakey, jobtype, display, users
    final List<String[]> pings;         // login, jobid, datakey, lat, lon, signaltime (grows with simplePing)
    final List<String[]> jobFeatures;   // jobid, fid, uuid
    final List<String[]> customerData;  // jobid, json
    final List<String[]> networkTree;   // jobid, circuit, device, lat, lon

    // What the stand-in has been sent
    final Set<String> completed = new HashSet<>();
    final Map<String, String> statuses = new HashMap<>();
    final Map<String, Report> reports = new LinkedHashMap<>();
    final Set<String> repaired = new HashSet<>();
    final Map<String, Map<String, String>> timesheets = new LinkedHashMap<>();
    final Map<String, String> userStatuses = new HashMap<>();
    int nextJobId = 1000;

    Data(String name, Path dir, List<String[]> users) throws IOException, ParseException {
        this.name = name;
        this.dir = dir;
        for (String[] u : users) {
            if (u[0].equals(name)) {
                passwords.put(u[1], u[2]);
            }
        }
        for (String[] r : rows("jobs.txt", 9)) {
            Job j = new Job();
            j.id = r[0]; j.login = r[1]; j.name = r[2]; j.lat = r[3]; j.lon = r[4];
            j.type = r[5]; j.jobtype = r[6]; j.datakey = r[7]; j.status = r[8];
            jobs.add(j);
            nextJobId = Math.max(nextJobId, Integer.parseInt(j.id) + 1);
        }
        propertiesText = Files.readAllBytes(dir.resolve("properties.txt"));
        props.load(new java.io.StringReader(new String(propertiesText, StandardCharsets.UTF_8)));
        for (String[] r : rows("featuretypes.txt", 5)) {
            FeatureType t = new FeatureType();
            t.id = Integer.parseInt(r[0]); t.name = r[1]; t.color = r[2]; t.flags = Integer.parseInt(r[3]); t.symbol = r[4];
            types.put(t.id, t);
        }
        Path fdir = dir.resolve("features");
        if (Files.isDirectory(fdir)) {
            WKTReader wkt = new WKTReader();
            try (var files = Files.list(fdir)) {
                for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                    String file = f.getFileName().toString();
                    if (!file.endsWith(".wkt")) {
                        continue;
                    }
                    List<Feature> list = new ArrayList<>();
                    for (String[] r : split(Files.readAllLines(f, StandardCharsets.UTF_8), 5)) {
                        Feature ft = new Feature();
                        ft.fid = Integer.parseInt(r[0]); ft.typeId = Integer.parseInt(r[1]);
                        ft.description = r[2]; ft.attr = r[3].isEmpty() ? "{}" : r[3]; ft.geom = wkt.read(r[4]);
                        list.add(ft);
                    }
                    features.put(file.substring(0, file.length() - 4), list);
                }
            }
        }
        datakeys = rows("datakeys.txt", 4);
        pings = new ArrayList<>(rows("pings.txt", 6));
        jobFeatures = rows("jobfeatures.txt", 3);
        customerData = rows("customerdata.txt", 2);
        networkTree = rows("networktree.txt", 5);
    }

    /** Loads users.txt and every company folder under root. */
    static Map<String, Data> load(Path root) {
        try {
            List<String[]> users = split(Files.readAllLines(root.resolve("users.txt"), StandardCharsets.UTF_8), 3);
            Map<String, Data> companies = new TreeMap<>();
            for (String[] u : users) {
                if (!companies.containsKey(u[0])) {
                    companies.put(u[0], new Data(u[0], root.resolve(u[0]), users));
                }
            }
            return companies;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ParseException e) {
            throw new IllegalStateException("bad WKT in " + root + ": " + e.getMessage(), e);
        }
    }

    /** Rows of a '|'-separated file of this company; a missing file has none. */
    List<String[]> rows(String file, int columns) throws IOException {
        Path p = dir.resolve(file);
        return Files.exists(p) ? split(Files.readAllLines(p, StandardCharsets.UTF_8), columns) : new ArrayList<>();
    }

    /** Text of a file of this company, or def when it is missing. */
    String text(String file, String def) throws IOException {
        Path p = dir.resolve(file);
        return Files.exists(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8).trim() : def;
    }

    static List<String[]> split(List<String> lines, int columns) {
        List<String[]> out = new ArrayList<>();
        for (String line : lines) {
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            String[] r = Arrays.copyOf(line.split("\\|", columns), columns);
            for (int i = 0; i < columns; i++) {
                r[i] = r[i] == null ? "" : r[i].trim();
            }
            out.add(r);
        }
        return out;
    }

    String prop(String key) {
        for (String k : props.stringPropertyNames()) {
            if (k.equalsIgnoreCase(key)) {
                return props.getProperty(k).trim();
            }
        }
        return null;
    }

    Job job(String id) {
        for (Job j : jobs) {
            if (j.id.equals(id)) {
                return j;
            }
        }
        return null;
    }

    /** A job's status: the last one set, else its data status, else one its job type shows. */
    String status(Job j) {
        String s = statuses.get(j.id);
        if (s == null) {
            s = j.status;
        }
        if (s == null || s.isEmpty()) {
            String list = prop("ESDA.jobtype." + j.jobtype + ".Statuses");
            if ("true".equalsIgnoreCase(prop("ESDA.jobtype." + j.jobtype + ".joblist.useacceptbutton"))) {
                s = "accept";
            } else if ("true".equalsIgnoreCase(prop("ESDA.jobtype." + j.jobtype + ".Status.enabled")) && list != null) {
                s = list.split(list.contains(",") ? "," : "\\s+")[0].trim();
            } else {
                s = "active";
            }
        }
        return s;
    }

    /** The job type whose code is the given one (the part before ':' of a jobtype field). */
    String jobtypeForCode(String code) {
        for (String k : props.stringPropertyNames()) {
            String lk = k.toLowerCase();
            if (lk.startsWith("esda.jobtype.") && lk.endsWith(".code") && code.equals(props.getProperty(k).trim())) {
                return k.substring("esda.jobtype.".length(), k.length() - ".code".length());
            }
        }
        return code;
    }
}
