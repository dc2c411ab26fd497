/*
 * Stand-in for the web services Picondo calls, for use where they cannot be reached. It listens on
 * 127.0.0.1 only and serves, each under its own path:
 *   /qrz/xml/current/       QRZ XML callbook: login and callsign look-up from web/callsigns.csv
 *   /qrz/api                QRZ logbook API: INSERT of one ADIF record, checked against the API key
 *   /clublog/realtime.php   Clublog realtime upload of one QSO
 *   /clublog/putlogs.php    Clublog batch upload of an ADIF file (multipart form)
 *   /lotw/lotwreport.adi    LoTW report, from the ADIF files in <store>/lotw (written by the TQSL stand-in);
 *                           a QSO is confirmed when its record has QSL_RCVD Y or the worked station's lotw
 *                           column in web/callsigns.csv is Y (that station has uploaded its side)
 *   /noaa/wwv.txt, /noaa/3-day-forecast.txt   NOAA SWPC texts dated today, from web/noaa.properties
 *   /notices                notice server: checks the passkey, answers the notices of web/notices.json
 *   /update.json            update notice, web/update.json
 *   /issues                 issue reports: checks the passkey, stores each report in <store>/issues
 *   /license                licence server: checks the passkey, then always refuses
 *   /help/...               help pages, from web/help
 *   /csv/pota.csv, /csv/sota.csv, /csv/wwff.csv   POTA, SOTA and WWFF reference lists
 *   /test.txt               the reachability probe; any HEAD request is answered 200
 * Accounts and keys it accepts are in web/accounts.properties. What it receives goes below <store>, the
 * folder named by the environment variable PICONDO_STUBS_DIR (default <java.io.tmpdir>/picondo-stubs).
 *
 * Start it from the project folder: java stubs/WebServices.java [--port N] [--no-prefs]
 * At start it writes the program's URL preferences (node uk/co/ralsavik/picondo, honouring
 * -Djava.util.prefs.userRoot) to point at itself; --no-prefs leaves them alone.
 * java stubs/WebServices.java --reset removes those preferences again, so the program uses the real services.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class WebServices {

    /** Preference key → path on this server. */
    static final Map<String, String> URL_PREFS = new LinkedHashMap<>();
    static {
        URL_PREFS.put("QRZ_XML_URL", "/qrz/xml/current/");
        URL_PREFS.put("QRZ_XML_PROBE_URL", "/qrz");
        URL_PREFS.put("QRZ_LOGBOOK_URL", "/qrz/api");
        URL_PREFS.put("CLUBLOG_REALTIME_URL", "/clublog/realtime.php");
        URL_PREFS.put("CLUBLOG_BATCH_URL", "/clublog/putlogs.php");
        URL_PREFS.put("CLUBLOG_PROBE_URL", "/clublog");
        URL_PREFS.put("LOTW_REPORT_URL", "/lotw/lotwreport.adi");
        URL_PREFS.put("LOTW_PROBE_URL", "/lotw");
        URL_PREFS.put("NOAA_WWV_URL", "/noaa/wwv.txt");
        URL_PREFS.put("NOAA_KP_URL", "/noaa/3-day-forecast.txt");
        URL_PREFS.put("NOTICE_URL", "/notices");
        URL_PREFS.put("UPDATE_URL", "/update.json");
        URL_PREFS.put("ISSUE_URL", "/issues");
        URL_PREFS.put("LICENSE_VALID_URL", "/license?action=validate");
        URL_PREFS.put("HELP_URL", "/help");
        URL_PREFS.put("POTA_URL", "/csv/pota.csv");
        URL_PREFS.put("SOTA_URL", "/csv/sota.csv");
        URL_PREFS.put("WWFF_URL", "/csv/wwff.csv");
        URL_PREFS.put("TEST_URL", "/test.txt");
    }

    static final Path DATA = Path.of("stubs", "web");
    static final Path STORE = Path.of(System.getenv().getOrDefault("PICONDO_STUBS_DIR",
            Path.of(System.getProperty("java.io.tmpdir"), "picondo-stubs").toString()));
    static final Properties ACCOUNTS = new Properties();
    /** QRZ session key → number of look-ups made with it. */
    static final Map<String, Integer> SESSIONS = new ConcurrentHashMap<>();

    record Reply(int status, String type, String body) {
        static Reply text(int status, String body) { return new Reply(status, "text/plain; charset=utf-8", body); }
        static Reply json(int status, String body) { return new Reply(status, "application/json", body); }
    }

    public static void main(String[] args) throws Exception {
        List<String> options = List.of(args);
        Preferences prefs = Preferences.userRoot().node("uk/co/ralsavik/picondo");
        if (options.contains("--reset")) {
            for (String key : URL_PREFS.keySet()) {
                prefs.remove(key);
            }
            prefs.flush();
            System.out.println("Removed the stand-in URL preferences");
            return;
        }
        int port = options.contains("--port") ? Integer.parseInt(options.get(options.indexOf("--port") + 1)) : 18080;
        try (InputStream in = Files.newInputStream(DATA.resolve("accounts.properties"))) {
            ACCOUNTS.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", WebServices::handle);
        server.start();
        String base = "http://127.0.0.1:" + port;
        if (!options.contains("--no-prefs")) {
            URL_PREFS.forEach((key, path) -> prefs.put(key, base + path));
            prefs.flush();
        }
        System.out.println("Web service stand-in on " + base + ", storing into " + STORE);
    }

    static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = answer(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "stand-in error: " + e);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status());
        byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(reply.status(), head || body.length == 0 ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    static Reply answer(HttpExchange exchange) throws Exception {
        if (exchange.getRequestMethod().equals("HEAD")) {
            return Reply.text(200, "");
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery(), "[;&]");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (path.startsWith("/help/")) {
            return help(path.substring("/help/".length()), query.getOrDefault("theme", "light"));
        }
        return switch (path) {
            case "/qrz/xml/current/" -> qrzXml(query);
            case "/qrz/api" -> qrzLogbook(form(body, "&"));
            case "/clublog/realtime.php" -> clublogRealtime(form(body, "&"));
            case "/clublog/putlogs.php" -> clublogBatch(multipart(body, contentType));
            case "/lotw/lotwreport.adi" -> lotwReport(query);
            case "/noaa/wwv.txt" -> Reply.text(200, wwv());
            case "/noaa/3-day-forecast.txt" -> Reply.text(200, forecast());
            case "/notices" -> notices(body);
            case "/issues" -> issue(body);
            case "/license" -> passkeyValid(jsonField(body, "passkey"))
                    ? Reply.json(404, "{\"error\":\"No such licence\"}") : Reply.json(401, "{\"error\":\"Invalid passkey\"}");
            case "/update.json" -> Reply.json(200, read(DATA.resolve("update.json")));
            case "/csv/pota.csv", "/csv/sota.csv", "/csv/wwff.csv" -> Reply.text(200, read(DATA.resolve(path.substring(5))));
            case "/test.txt" -> Reply.text(200, "ok\n");
            default -> Reply.text(404, "Not found: " + path);
        };
    }

    // ---------------------------------------------------------------- QRZ

    static Reply qrzXml(Map<String, String> query) throws IOException {
        String xml;
        if (query.containsKey("username")) {
            String user = query.get("username");
            if (user.equalsIgnoreCase(ACCOUNTS.getProperty("qrz.user")) && ACCOUNTS.getProperty("qrz.password").equals(query.get("password"))) {
                String key = UUID.randomUUID().toString().replace("-", "");
                SESSIONS.put(key, 0);
                xml = session(key, null);
            } else {
                xml = session(null, "Username/password incorrect");
            }
        } else if (!SESSIONS.containsKey(query.getOrDefault("s", ""))) {
            xml = session(null, "Invalid session key");
        } else if (query.containsKey("callsign")) {
            String key = query.get("s");
            String call = query.get("callsign").toUpperCase(Locale.ROOT);
            SESSIONS.merge(key, 1, Integer::sum);
            Map<String, String> station = station(call);
            if (station == null) {
                xml = session(key, "Not found: " + call);
            } else {
                StringBuilder sb = new StringBuilder("<Callsign>\n");
                station.forEach((tag, value) -> sb.append("<").append(tag).append(">").append(escape(value)).append("</").append(tag).append(">\n"));
                xml = sb.append("</Callsign>\n").append(session(key, null)).toString();
            }
        } else {
            xml = session(query.get("s"), "No look-up given");
        }
        return new Reply(200, "application/xml", "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<QRZDatabase>\n" + xml + "</QRZDatabase>\n");
    }

    static String session(String key, String error) {
        StringBuilder sb = new StringBuilder("<Session>\n");
        if (key != null) {
            sb.append("<Key>").append(key).append("</Key>\n<Count>").append(SESSIONS.get(key)).append("</Count>\n");
            sb.append("<SubExp>").append(LocalDate.now().plusYears(1)).append("</SubExp>\n");
        }
        if (error != null) {
            sb.append("<Error>").append(escape(error)).append("</Error>\n");
        }
        return sb.append("<GMTime>").append(LocalDateTime.now(ZoneOffset.UTC)).append("</GMTime>\n</Session>\n").toString();
    }

    /** The row of web/callsigns.csv for the call, as tag → value, or null. */
    static Map<String, String> station(String call) throws IOException {
        List<String> lines = Files.readAllLines(DATA.resolve("callsigns.csv"));
        String[] tags = lines.get(0).split(",");
        for (String line : lines.subList(1, lines.size())) {
            String[] values = line.split(",", -1);
            if (values[0].equalsIgnoreCase(call)) {
                Map<String, String> station = new LinkedHashMap<>();
                for (int i = 0; i < tags.length; i++) {
                    station.put(tags[i], values[i]);
                }
                return station;
            }
        }
        return null;
    }

    static Reply qrzLogbook(Map<String, String> form) throws IOException {
        if (!ACCOUNTS.getProperty("qrz.apikey").equals(form.get("KEY"))) {
            return Reply.text(200, "RESULT=AUTH&REASON=invalid api key");
        }
        // Only INSERT is handled, so the logbook API's other actions, such as FETCH, DELETE or
        // STATUS, get RESULT=FAIL. An OPTION=REPLACE field is not read either, so a duplicate is
        // always refused.
        if (!"INSERT".equals(form.get("ACTION"))) {
            return Reply.text(200, "RESULT=FAIL&REASON=unsupported action " + form.get("ACTION"));
        }
        List<Map<String, String>> records = adif(form.getOrDefault("ADIF", ""));
        if (records.size() != 1 || records.getFirst().get("CALL") == null) {
            return Reply.text(200, "RESULT=FAIL&REASON=one QSO with a CALL expected");
        }
        Path log = STORE.resolve("qrz").resolve("logbook.adi");
        if (isDuplicate(log, records.getFirst())) {
            return Reply.text(200, "RESULT=FAIL&REASON=Unable to add QSO to database: duplicate");
        }
        int count = append(log, records);
        // LOGID is the number of records logbook.adi holds after the append, e.g. 3 on the third
        // accepted QSO. It is not an identifier of the stored QSO, as the QRZ logbook gives.
        return Reply.text(200, "RESULT=OK&LOGID=" + count + "&COUNT=1");
    }

    // ---------------------------------------------------------------- Clublog

    static Reply clublogRealtime(Map<String, String> form) throws IOException {
        Reply refused = clublogRefusal(form);
        if (refused != null) {
            return refused;
        }
        List<Map<String, String>> records = adif(form.getOrDefault("adif", ""));
        if (records.size() != 1 || records.getFirst().get("CALL") == null) {
            return Reply.text(400, "Rejected: one QSO with a CALL expected");
        }
        Path log = clublogLog(form);
        if (isDuplicate(log, records.getFirst())) {
            return Reply.text(200, "QSO Duplicate");
        }
        append(log, records);
        return Reply.text(200, "QSO OK");
    }

    static Reply clublogBatch(Map<String, String> form) throws IOException {
        Reply refused = clublogRefusal(form);
        if (refused != null) {
            return refused;
        }
        List<Map<String, String>> records = adif(form.getOrDefault("file", ""));
        if (records.isEmpty()) {
            return Reply.text(400, "Rejected: the file holds no QSO");
        }
        Path log = clublogLog(form);
        if ("1".equals(form.get("clear"))) {
            Files.deleteIfExists(log);
        }
        List<Map<String, String>> fresh = new ArrayList<>();
        for (Map<String, String> record : records) {
            if (!isDuplicate(log, record)) {
                fresh.add(record);
            }
        }
        append(log, fresh);
        return Reply.text(200, "Upload successful: " + records.size() + " records processed, "
                + (records.size() - fresh.size()) + " duplicate");
    }

    static Reply clublogRefusal(Map<String, String> form) {
        if (!ACCOUNTS.getProperty("clublog.email").equalsIgnoreCase(form.get("email"))
                || !ACCOUNTS.getProperty("clublog.password").equals(form.get("password"))) {
            return Reply.text(403, "Invalid login");
        }
        if (form.getOrDefault("api", "").isBlank() || form.getOrDefault("callsign", "").isBlank()) {
            return Reply.text(403, "An api key and a callsign are required");
        }
        return null;
    }

    static Path clublogLog(Map<String, String> form) {
        return STORE.resolve("clublog").resolve(form.get("callsign").toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "_") + ".adi");
    }

    // ---------------------------------------------------------------- LoTW

    static Reply lotwReport(Map<String, String> query) throws IOException {
        if (!ACCOUNTS.getProperty("lotw.login").equalsIgnoreCase(query.get("login"))
                || !ACCOUNTS.getProperty("lotw.password").equals(query.get("password"))) {
            return Reply.text(403, "Username/password incorrect");
        }
        String start = query.getOrDefault("qso_startdate", "").replace("-", "");
        String end = query.getOrDefault("qso_enddate", "").replace("-", "");
        StringBuilder sb = new StringBuilder("Stand-in LoTW report, " + LocalDateTime.now(ZoneOffset.UTC) + "\n<eoh>\n");
        Path folder = STORE.resolve("lotw");
        Files.createDirectories(folder);
        List<Path> files;
        try (var list = Files.list(folder)) {
            files = list.filter(p -> p.toString().endsWith(".adi")).sorted().toList();
        }
        for (Path file : files) {
            for (Map<String, String> r : adif(read(file))) {
                String date = r.getOrDefault("QSO_DATE", "");
                boolean confirmed = "Y".equalsIgnoreCase(r.get("QSL_RCVD")) || usesLotw(r.get("CALL"));
                // Only when qso_qsl=yes is given are unconfirmed QSOs left out. LoTW's own report
                // treats a missing qso_qsl as yes and lists just confirmations. qso_qslsince and
                // qso_qsorxsince are not read, so every call scans all the files in the folder
                // again.
                if (matches(query.get("qso_callsign"), r.get("CALL")) && matches(query.get("qso_band"), r.get("BAND"))
                        && (matches(query.get("qso_mode"), r.get("MODE")) || matches(query.get("qso_mode"), r.get("SUBMODE")))
                        && (start.isEmpty() || date.compareTo(start) >= 0) && (end.isEmpty() || date.compareTo(end) <= 0)
                        && (!"yes".equals(query.get("qso_qsl")) || confirmed)) {
                    // Each record carries only these six fields plus QSL_RCVD. It has no station
                    // callsign, frequency, QSLRDATE or APP_LoTW fields, and the header has no
                    // APP_LoTW_LASTQSL as LoTW's report gives.
                    for (String tag : List.of("CALL", "BAND", "MODE", "SUBMODE", "QSO_DATE", "TIME_ON")) {
                        sb.append(field(tag, r.get(tag)));
                    }
                    sb.append(confirmed ? field("QSL_RCVD", "Y") : "").append("<eor>\n");
                }
            }
        }
        return Reply.text(200, sb.toString());
    }

    /** A station whose lotw column in web/callsigns.csv is Y has uploaded its side of every QSO. */
    static boolean usesLotw(String call) throws IOException {
        Map<String, String> station = call == null ? null : station(call);
        return station != null && "Y".equalsIgnoreCase(station.get("lotw"));
    }

    static boolean matches(String wanted, String value) {
        return wanted == null || wanted.isEmpty() || wanted.equalsIgnoreCase(value);
    }

    // ---------------------------------------------------------------- NOAA

    static final DateTimeFormatter ISSUED = DateTimeFormatter.ofPattern("yyyy MMM dd HHmm", Locale.ENGLISH);
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MMM dd", Locale.ENGLISH);

    static Properties noaa() throws IOException {
        Properties noaa = new Properties();
        try (InputStream in = Files.newInputStream(DATA.resolve("noaa.properties"))) {
            noaa.load(in);
        }
        return noaa;
    }

    /** Kp of web/noaa.properties for the three-hour slot of day 0 (today), 1 or 2. */
    static double kp(Properties noaa, int day, int slot) {
        String[] values = noaa.getProperty("kp").trim().split("\\s+");
        return Double.parseDouble(values[(day * 8 + slot) % values.length]);
    }

    static String wwv() throws IOException {
        Properties noaa = noaa();
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        int slot = now.getHour() / 3;
        String latest = String.format("%02d00", slot * 3);
        StringBuilder sb = new StringBuilder(":Product: Geophysical Alert Message wwv.txt\n:Issued: " + now.format(ISSUED) + " UTC\n");
        sb.append("# Prepared by the stand-in web services\n#\n#          Geophysical Alert Message\n#\n");
        sb.append("Solar-terrestrial indices for ").append(now.minusDays(1).format(DateTimeFormatter.ofPattern("dd MMMM", Locale.ENGLISH))).append(" follow.\n");
        sb.append("Solar flux ").append(noaa.getProperty("solar.flux")).append(" and estimated planetary A-index ").append(noaa.getProperty("a.index")).append(".\n");
        sb.append(String.format(Locale.ROOT, "The estimated planetary K-index at %s UTC on %s was %.2f.%n%n", latest,
                now.format(DateTimeFormatter.ofPattern("dd MMM", Locale.ENGLISH)), kp(noaa, 0, slot)));
        sb.append("Space weather for the past 24 hours has been minor.\n\n");
        sb.append("Space weather for the next 24 hours is predicted to be minor.\n");
        int s = Integer.parseInt(noaa.getProperty("s.level"));
        int r = Integer.parseInt(noaa.getProperty("r.level"));
        if (s > 0) {
            sb.append("Solar radiation storms reaching the S").append(s).append(" level are likely.\n");
        }
        if (r > 0) {
            sb.append("Radio blackouts reaching the R").append(r).append(" level are likely.\n");
        }
        return sb.toString();
    }

    static String forecast() throws IOException {
        Properties noaa = noaa();
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        LocalDate today = now.toLocalDate();
        String span = today.format(DAY) + "-" + today.plusDays(2).format(DAY) + " " + today.getYear();
        double max = 0;
        StringBuilder rows = new StringBuilder();
        for (int slot = 0; slot < 8; slot++) {
            rows.append(String.format("%02d-%02dUT      ", slot * 3, slot * 3 + 3));
            for (int day = 0; day < 3; day++) {
                double kp = kp(noaa, day, slot);
                max = Math.max(max, kp);
                String scale = kp >= 5 ? "(G" + Math.min(5, (int) kp - 4) + ")" : "";
                rows.append(String.format(Locale.ROOT, "%-13s", String.format(Locale.ROOT, "%.2f %s", kp, scale).trim()));
            }
            rows.append("\n");
        }
        String scale = max >= 5 ? "(NOAA Scale G" + Math.min(5, (int) max - 4) + ")" : "(below NOAA Scale levels)";
        // The text holds only part A, the geomagnetic Kp table. NOAA's 3-day forecast also has a
        // solar radiation part B and a radio blackout part C, and s.level and r.level from
        // noaa.properties appear only in wwv.txt.
        return ":Product: 3-Day Forecast\n:Issued: " + now.format(ISSUED) + " UTC\n# Prepared by the stand-in web services\n#\n"
                + "A. NOAA Geomagnetic Activity Observation and Forecast\n\n"
                + String.format(Locale.ROOT, "The greatest expected 3 hr Kp for %s is %.2f %s.%n%n", span, max, scale)
                + "NOAA Kp index breakdown " + span + "\n\n"
                + String.format("%13s%-13s%-13s%s%n", "", today.format(DAY), today.plusDays(1).format(DAY), today.plusDays(2).format(DAY))
                + rows + "\nRationale: from the stand-in's own table.\n";
    }

    // ---------------------------------------------------------------- notices, issues, help

    static Reply notices(String body) throws IOException {
        if (!passkeyValid(jsonField(body, "passkey"))) {
            return Reply.json(401, "{\"success\":false,\"error\":\"Invalid or expired passkey\"}");
        }
        return Reply.json(200, "{\"success\":true,\"notices\":" + read(DATA.resolve("notices.json")).trim() + "}");
    }

    static Reply issue(String body) throws IOException {
        if (!passkeyValid(jsonField(body, "passkey"))) {
            return Reply.json(401, "{\"success\":false,\"error\":\"Invalid or expired passkey\"}");
        }
        StringBuilder report = new StringBuilder("version: " + jsonField(body, "version") + "\n");
        for (String name : List.of("callsign", "message", "description")) {
            String value = new String(Base64.getDecoder().decode(jsonField(body, name)), StandardCharsets.UTF_8);
            report.append(name).append(": ").append(value).append("\n");
        }
        Path file = STORE.resolve("issues").resolve("issue-" + System.currentTimeMillis() + ".txt");
        Files.createDirectories(file.getParent());
        Files.writeString(file, report);
        return Reply.json(200, "{\"success\":true,\"stored\":\"" + file.getFileName() + "\"}");
    }

    /**
     * Checks "seconds_hex", where hex is the HMAC-SHA256 of the seconds keyed by the hex SHA-256 of
     * today's UTC date, and the seconds are within five minutes of now.
     */
    static boolean passkeyValid(String passkey) {
        try {
            String[] parts = passkey.split("_");
            long seconds = Long.parseLong(parts[0]);
            String secret = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(LocalDate.now(ZoneOffset.UTC).toString().getBytes(StandardCharsets.UTF_8)));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String expected = HexFormat.of().formatHex(mac.doFinal(parts[0].getBytes(StandardCharsets.UTF_8)));
            return Math.abs(System.currentTimeMillis() / 1000L - seconds) <= 300 && expected.equals(parts[1]);
        } catch (Exception e) {
            return false;
        }
    }

    static Reply help(String page, String theme) throws IOException {
        Path root = DATA.resolve("help").toAbsolutePath().normalize();
        Path file = root.resolve(page.replaceFirst("^app/doc/", "")).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            return Reply.text(404, "No help page " + page);
        }
        return new Reply(200, "text/html; charset=utf-8", read(file).replace("{{theme}}", theme.equals("dark") ? "dark" : "light"));
    }

    // ---------------------------------------------------------------- ADIF and forms

    static final Pattern TAG = Pattern.compile("<(\\w+)(?::(\\d+)(?::\\w)?)?>");

    /** The records of an ADIF text, each as upper-case field name → value; the header is skipped. */
    static List<Map<String, String>> adif(String text) {
        List<Map<String, String>> records = new ArrayList<>();
        Map<String, String> record = new LinkedHashMap<>();
        Matcher m = TAG.matcher(text);
        int from = 0;
        while (m.find(from)) {
            String name = m.group(1).toUpperCase(Locale.ROOT);
            from = m.end();
            if (m.group(2) != null) {
                int end = Math.min(text.length(), from + Integer.parseInt(m.group(2)));
                record.put(name, text.substring(from, end));
                from = end;
            } else if (name.equals("EOH")) {
                record.clear();
            } else if (name.equals("EOR")) {
                records.add(record);
                record = new LinkedHashMap<>();
            }
        }
        return records;
    }

    static String field(String tag, String value) {
        return value == null ? "" : "<" + tag + ":" + value.length() + ">" + value + " ";
    }

    /** Same call, date, time and band as a record already in the file. */
    static boolean isDuplicate(Path log, Map<String, String> record) throws IOException {
        List<String> key = List.of("CALL", "QSO_DATE", "TIME_ON", "BAND");
        for (Map<String, String> r : adif(read(log))) {
            if (key.stream().allMatch(k -> String.valueOf(r.get(k)).equalsIgnoreCase(String.valueOf(record.get(k))))) {
                return true;
            }
        }
        return false;
    }

    /** Appends the records to the ADIF file and returns how many it then holds. */
    static synchronized int append(Path log, List<Map<String, String>> records) throws IOException {
        Files.createDirectories(log.getParent());
        StringBuilder sb = new StringBuilder(Files.exists(log) ? "" : "Received by the stand-in web services\n<eoh>\n");
        for (Map<String, String> record : records) {
            record.forEach((tag, value) -> sb.append(field(tag, value)));
            sb.append("<eor>\n");
        }
        Files.writeString(log, sb, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return adif(read(log)).size();
    }

    static String read(Path file) throws IOException {
        return Files.exists(file) ? Files.readString(file) : "";
    }

    static Map<String, String> form(String text, String separator) {
        Map<String, String> form = new HashMap<>();
        if (text != null) {
            for (String pair : text.split(separator)) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return form;
    }

    /** The fields of a multipart/form-data body, file parts by their field name. */
    static Map<String, String> multipart(String body, String contentType) {
        Map<String, String> form = new HashMap<>();
        String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : body.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split > 0 && name.find() && name.start() < split) {
                form.put(name.group(1), part.substring(split + 4).replaceFirst("\r\n$", ""));
            }
        }
        return form;
    }

    /** A string field of a flat JSON object, or "" when absent. */
    static String jsonField(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
