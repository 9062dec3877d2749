/*
 * The survey API stand-in: a small working replacement, on this machine, for the survey server
 * that the app calls (service/SurveyApi.java), which can't be had here. It serves the app's calls
 * from the data in stubs/survey-data.txt and from what the app has sent before, and plays the SMS
 * gateway by printing the OTP text it would send.
 *
 * Start, from the repository's top: java stubs/surveyapi/SurveyApiStub.java [port [data file]]
 * (port 8182 by default), then point the app at it with -Dsurvey.api=http://127.0.0.1:8182
 */
package surveyapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class SurveyApiStub {

    static final String BASE = "/garverel-1.0/api";
    static final String[] CAN_FIELDS = {"can", "name", "adress", "spmobileno", "divisioncode", "sectioncode",
            "sectionname", "docketcode", "meterno", "psize", "noofflatsformsb", "rbstcategoryid", "plintharea",
            "latitude", "longitude"};

    final Map<String, String> surveyors = new LinkedHashMap<>();
    final Map<String, Map<String, String>> cans = new LinkedHashMap<>();
    final List<Map<String, String>> categories = new ArrayList<>();
    final List<Map<String, String>> commercialCategories = new ArrayList<>();
    /** Notice number to its CAN. */
    final Map<String, String> notices = new LinkedHashMap<>();
    /** The OTP last sent to each mobile number. */
    public final Map<String, String> otps = new ConcurrentHashMap<>();
    /** Every report uploaded, its text fields and "files", the names of the photos kept. */
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    /** Paths (as "/getCategories") that answer with the given status, as a failing server does. */
    public final Map<String, Integer> failing = new ConcurrentHashMap<>();
    final Set<String> recordedCans = ConcurrentHashMap.newKeySet();
    final Path uploads;
    final SecureRandom random = new SecureRandom();

    public SurveyApiStub(Path data, Path uploads) throws IOException {
        this.uploads = uploads;
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "surveyor":
                    surveyors.put(f[1], f[2]);
                    break;
                case "can":
                    Map<String, String> can = new LinkedHashMap<>();
                    for (int i = 0; i < CAN_FIELDS.length; i++) {
                        if (!f[i + 1].isEmpty()) {
                            can.put(CAN_FIELDS[i], f[i + 1]);
                        }
                    }
                    cans.put(f[1], can);
                    break;
                case "category":
                    categories.add(record("propertyType", f[1], "category", f[2]));
                    break;
                case "commercial":
                    commercialCategories.add(record("type", f[1]));
                    break;
                case "notice":
                    notices.put(f[1], f[2]);
                    break;
                default:
                    throw new IOException("Unknown record: " + line);
            }
        }
    }

    /** Serves on 127.0.0.1 at the port (0: any free one) and returns the port. */
    public int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE + "/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(BASE.length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String id = query.get("id");
        String method = exchange.getRequestMethod();
        int code = 200;
        String body;
        if (failing.containsKey(path)) {
            code = failing.get(path);
            exchange.getRequestBody().readAllBytes();
            body = json("Server error");
        } else if (path.equals("/sendOTP/users") && method.equals("PUT")) {
            if (surveyors.containsKey(id)) {
                String otp = String.format("%06d", random.nextInt(1000000));
                otps.put(id, otp);
                System.out.println("SMS to " + id + ": " + otp + " is your OTP for the GARVEREL survey app.");
                body = json("OTP sent");
            } else {
                code = 404;
                body = json("Mobile number not registered");
            }
        } else if (path.equals("/sendOTP/users")) {
            String otp = id == null ? null : otps.get(id);
            if (otp != null && otp.equals(query.get("access_code"))) {
                otps.remove(id);
                body = json(record("name", surveyors.get(id), "mobile_NO", id,
                        "access_CODE", UUID.randomUUID().toString()));
            } else {
                code = 401;
                body = json("Unauthorized");
            }
        } else if (path.equals("/getCategories")) {
            body = json(categories);
        } else if (path.equals("/getCommercialCategories")) {
            body = json(commercialCategories);
        } else if (path.equals("/getCan/getData")) {
            Map<String, String> can = id == null ? null : cans.get(id);
            if (can != null) {
                body = json(can);
            } else {
                code = 404;
                body = json("Unknown CAN");
            }
        } else if (path.equals("/getGeoLocation")) {
            body = json(nearest(Double.parseDouble(query.get("latitude")), Double.parseDouble(query.get("longitude"))));
        } else if (path.equals("/validateCan")) {
            String flag = notices.containsValue(id) ? "NOTICE_ALREADY_GENERATED"
                    : recordedCans.contains(id) ? "OVERWRITE_CAN" : "NEW_CAN";
            body = json(record("notice_GENERATED_FLAG", flag));
        } else if (path.equals("/getNoticeCan")) {
            String can = notices.containsKey(id) ? notices.get(id) : notices.containsValue(id) ? id : null;
            if (can != null) {
                body = json(record("can", can));
            } else {
                code = 404;
                body = json("No notice");
            }
        } else if (path.equals("/files/upload") && method.equals("POST")) {
            Map<String, String> report = upload(exchange);
            reports.add(report);
            if ("COMMERCIAL CONVERSION".equals(report.get("report_type"))) {
                recordedCans.add(report.get("can"));
            }
            System.out.println("Report kept: " + report);
            body = json(record("status", "recorded"));
        } else {
            code = 404;
            body = json("Not found");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The CANs nearest the point, nearest first, each with its distance in km as "dist". */
    List<Map<String, String>> nearest(double latitude, double longitude) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> can : cans.values()) {
            double km = distanceKm(latitude, longitude,
                    Double.parseDouble(can.get("latitude")), Double.parseDouble(can.get("longitude")));
            found.add(record("can", can.get("can"), "name", can.get("name"), "adress", can.get("adress"),
                    "spmobileno", can.get("spmobileno"), "divisioncode", can.get("divisioncode"),
                    "dist", String.format("%.3f", km)));
        }
        found.sort(Comparator.comparingDouble(can -> Double.parseDouble(can.get("dist"))));
        return found.subList(0, Math.min(5, found.size()));
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /**
     * Reads a multipart form: text parts become fields, file parts are saved. A part's name is its
     * last name="..." (the app names its text parts name="name"; name="field").
     */
    Map<String, String> upload(HttpExchange exchange) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!boundary.find()) {
            throw new IOException("Not a multipart form");
        }
        String content = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> report = new LinkedHashMap<>();
        List<String> files = new ArrayList<>();
        for (String part : content.split("--" + Pattern.quote(boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String value = part.substring(split + 4, part.length() - 2);
            String name = null;
            Matcher names = Pattern.compile("[^e]name=\"([^\"]*)\"").matcher(headers);
            while (names.find()) {
                name = names.group(1);
            }
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (filename.find()) {
                Path file = uploads.resolve(Paths.get(filename.group(1)).getFileName());
                Files.write(file, value.getBytes(StandardCharsets.ISO_8859_1));
                files.add(file.getFileName().toString());
            } else if (name != null) {
                report.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        report.put("files", String.join(",", files));
        return report;
    }

    static Map<String, String> record(String... keysAndValues) {
        Map<String, String> record = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            record.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return record;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    static String json(Object value) {
        if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().stream()
                    .map(e -> json(e.getKey()) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().map(SurveyApiStub::json).collect(Collectors.joining(",", "[", "]"));
        }
        return "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8182;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/survey-data.txt");
        Path uploads = Files.createTempDirectory("survey-uploads");
        new SurveyApiStub(data, uploads).start(port);
        System.out.println("Survey API stand-in on http://127.0.0.1:" + port + BASE + ", photos kept in " + uploads);
    }
}
