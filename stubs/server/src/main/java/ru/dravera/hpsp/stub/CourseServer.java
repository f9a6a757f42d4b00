/*
 * A stand-in of the course server that ru.dravera.hpsp.api.WebKlinikaApi calls, for running and
 * testing the app on this machine. It listens on loopback only and serves what its data file
 * (CourseData) holds: a login page that signs any name in, user info, courses, common courses,
 * groups, non-group courses, each course's programs, the firmware and its file, and it keeps the
 * research data posted to it. Point the app at it with -Dhpsp.api.url=<getBaseUrl()>.
 */
package ru.dravera.hpsp.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

/**
 * Requests follow WebKlinikaApi: GET {@code /?api=1&...&op=<op>&locale=..&con=api&sid=..&hash=..}
 * and POST {@code /} with a flat JSON object of strings carrying the same fields plus
 * access_token. The hash is the CRC32 of the query "k=v&..." built from every field except op,
 * locale, con, sid, hash and access_token, plus access_token (looked up by sid) and sid, sorted by
 * key. A request whose sid is unknown or whose hash does not match gets 401.
 */
public final class CourseServer {
    /** The API version this stand-in speaks; requests with another "api" value get 406. */
    public static final int API_VERSION = 1;

    /**
     * Firmware files are served by GET under this prefix before any op, api, sid or hash check, so
     * a download needs no session; the part of the path after the prefix must equal
     * firmwareFileName of the current firmware.
     */
    private static final String FIRMWARE_PATH = "/files/";
    /**
     * These keys are left out of the hashed query as sent. hash() then adds access_token and sid
     * back itself, using the session's own token, so a token value posted in the request never
     * enters the hash directly.
     */
    private static final Set<String> UNHASHED = new HashSet<>(Arrays.asList(
            "op", "locale", "con", "sid", "hash", "access_token"));
    /**
     * These ops are answered as HTML pages over GET, with no api version or session check.
     */
    private static final Set<String> PAGES = new HashSet<>(Arrays.asList(
            "index", "login", "signed_in"));

    private final CourseData data;
    private final int requestedPort;
    private final SecureRandom random = new SecureRandom();
    /**
     * Sessions keyed by sid are created only by the login page and live in memory only. Every sid
     * is lost when the process ends.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Guarded by its own monitor. getResearchData copies the list under that lock.
     */
    private final List<ResearchReading> researchData = new ArrayList<>();
    /**
     * For each op, a queue of pending Fault values; each matching request removes one from the
     * front. Guarded by synchronized (faults).
     */
    private final Map<String, List<Fault>> faults = new LinkedHashMap<>();
    /**
     * Null until start() and again after stop(). getPort and getBaseUrl dereference it, so they
     * only work while the server runs.
     */
    private HttpServer server;

    /**
     * @param port the port to listen on; 0 takes any free port (see {@link #getPort()})
     */
    public CourseServer(CourseData data, int port) {
        this.data = data;
        this.requestedPort = port;
    }

    public synchronized void start() throws IOException {
        // Binding to the loopback address makes the server reachable only from this machine. A
        // backlog of 0 makes HttpServer use the system default queue length.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        // Every path goes to handle, which separates firmware downloads from page and API
        // requests.
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            // A delay of 0 stops the server at once, without waiting for exchanges still in
            // progress.
            server.stop(0);
            server = null;
        }
    }

    public synchronized int getPort() {
        // When port 0 was requested, the system picked the port, and only the bound address tells
        // which one it is, e.g. 40123.
        return server.getAddress().getPort();
    }

    /** The base URL for the app's hpsp.api.url setting, e.g. http://127.0.0.1:40123/ */
    public String getBaseUrl() {
        InetAddress address = server.getAddress().getAddress();
        String host = address instanceof Inet6Address ? "[" + address.getHostAddress() + "]" : address.getHostAddress();
        return "http://" + host + ":" + getPort() + "/";
    }

    public CourseData getData() {
        return data;
    }

    /** The setresearchdata readings posted so far, oldest first. */
    public List<ResearchReading> getResearchData() {
        synchronized (researchData) {
            // The copy is taken under the lock, so a caller can iterate it while handlers keep
            // adding readings.
            return new ArrayList<>(researchData);
        }
    }

    /** The next {@code times} requests of {@code op} are answered with HTTP {@code status}. */
    public void failNext(String op, int status, int times) {
        // The status goes out with an error JSON body, and the op's real answer is never computed.
        addFault(op, new Fault(status, false, false), times);
    }

    /** The next {@code times} requests of {@code op} get their answer cut in half (broken JSON). */
    public void malformNext(String op, int times) {
        // Keeps status 200, but handle sends only the first half of the JSON text it built.
        addFault(op, new Fault(200, true, false), times);
    }

    /** The next {@code times} requests of {@code op} see the connection closed without an answer. */
    public void dropNext(String op, int times) {
        // The status is unused; handle returns before sending anything.
        addFault(op, new Fault(0, false, true), times);
    }

    /** Drops the failures requested and not yet used up. */
    public void clearFaults() {
        synchronized (faults) {
            // Only pending faults are dropped. A request that has already passed takeFault still
            // gets its fault.
            faults.clear();
        }
    }

    private void addFault(String op, Fault fault, int times) {
        synchronized (faults) {
            List<Fault> list = faults.computeIfAbsent(op, k -> new ArrayList<>());
            // Faults queue after any already pending for the op. For example, failNext("courses",
            // 500, 2) then dropNext("courses", 1) gives 500, 500, then a closed connection. A
            // times of 0 or less adds nothing but leaves an empty list for the op.
            for (int i = 0; i < times; i++) {
                list.add(fault);
            }
        }
    }

    private Fault takeFault(String op) {
        synchronized (faults) {
            List<Fault> list = faults.get(op);
            // remove(0) takes the oldest entry, so faults are used in the order they were added.
            return list == null || list.isEmpty() ? null : list.remove(0);
        }
    }

    // region HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();

            if ("GET".equals(method) && path.startsWith(FIRMWARE_PATH)) {
                serveFirmwareFile(exchange, path.substring(FIRMWARE_PATH.length()));
                return;
            }

            Map<String, String> params;
            if ("POST".equals(method)) {
                params = parseBody(exchange);
            } else if ("GET".equals(method)) {
                // The raw query is split before decoding, so an encoded & or = inside a value does
                // not split the pair.
                params = parseQuery(exchange.getRequestURI().getRawQuery());
            } else {
                sendError(exchange, 405, "method not allowed");
                return;
            }
            // Only parseBody returns null: for a body that is not valid JSON or not a JSON object.
            if (params == null) {
                sendError(exchange, 400, "body is not a JSON object");
                return;
            }

            String op = params.get("op");
            if (op == null) {
                sendError(exchange, 404, "no op");
                return;
            }

            // The fault is taken before the page, version and session checks. It therefore applies
            // to page ops too, and is used up even by a request that would have been refused
            // anyway.
            Fault fault = takeFault(op);
            // A drop returns without sending headers; the finally block then closes the exchange.
            if (fault != null && fault.drop) {
                // Closing an exchange before its headers are sent closes the connection.
                return;
            }
            // A malformed fault falls through and is applied after the answer is built; only plain
            // status faults are answered here.
            if (fault != null && !fault.malformed) {
                sendError(exchange, fault.status, "failure requested for " + op);
                return;
            }

            // Page ops count only over GET. A POST with op=login goes on to the version check.
            if ("GET".equals(method) && PAGES.contains(op)) {
                servePage(exchange, op, params);
                return;
            }

            // A missing api parameter yields the text "null", which never equals "1", so the
            // request gets 406.
            if (!String.valueOf(API_VERSION).equals(params.get("api"))) {
                sendError(exchange, 406, "api version " + params.get("api") + " not supported");
                return;
            }

            Session session = authorize(params);
            if (session == null) {
                sendError(exchange, 401, "session unknown or hash mismatch");
                return;
            }

            // The same op name is looked up in a different table for each method: GET reads the
            // course data, while POST handles firmware and setresearchdata.
            JsonElement answer = "GET".equals(method) ? answerGet(op, params) : answerPost(exchange, op, params, session);
            // Null means the op is unknown for this method, or, for op=course, that no course has
            // the id.
            if (answer == null) {
                sendError(exchange, 404, "nothing found for " + method + " op=" + op);
                return;
            }

            String body = CourseData.GSON.toJson(answer);
            // Only a malformed fault can still be non-null here, since drop and status faults
            // returned earlier. For example, a 41-character body is cut to its first 20
            // characters.
            if (fault != null) {
                body = body.substring(0, body.length() / 2);
            }
            send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        } catch (BadRequestException e) {
            // Thrown by page or number when offset, limit or id is negative or not a number.
            sendError(exchange, 400, e.getMessage());
        } catch (Exception e) {
            // Any other exception becomes 500, with the exception's text as the message.
            sendError(exchange, 500, String.valueOf(e));
        } finally {
            // Runs on every path, including drops and errors, so no exchange is left open.
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // Declares the exact byte length, so the client knows where the body ends.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        // Every error, whatever its status, has the same shape: {"error": message}.
        send(exchange, status, "application/json; charset=utf-8", error.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            // A pair without '=' becomes a key with an empty value: "a&b=1" gives a="" and b="1".
            // A repeated key keeps its last value.
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // URLDecoder also turns '+' into a space, as form encoding does.
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static Map<String, String> parseBody(HttpExchange exchange) {
        JsonElement body;
        try {
            // Gson throws a RuntimeException subclass for malformed JSON. An empty body parses to
            // JSON null, which the next check refuses.
            body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return null;
        }
        if (!body.isJsonObject()) {
            return null;
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : body.getAsJsonObject().entrySet()) {
            // Values are flattened to strings: JSON null becomes "null", and numbers and booleans
            // become their text. A nested object, or an array of other than one element, makes
            // getAsString throw, and handle turns that into 500.
            params.put(entry.getKey(), entry.getValue().isJsonNull() ? "null" : entry.getValue().getAsString());
        }
        return params;
    }

    /**
     * The scheme, host and port the client used, taken from its Host header; the port of this
     * server is added when the header has none.
     */
    private String origin(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            String base = getBaseUrl();
            return base.substring(0, base.length() - 1);
        }
        // A port is added only when the header ends without ":digits". "localhost" becomes
        // "localhost:40123", and "[::1]" becomes "[::1]:40123".
        if (!host.matches(".*:\\d+")) {
            host = host + ":" + getPort();
        }
        return "http://" + host;
    }

    // endregion HTTP

    // region AUTHORIZATION

    private Session authorize(Map<String, String> params) {
        String sid = params.get("sid");
        // ConcurrentHashMap.get throws on a null key, so a missing sid is checked first.
        Session session = sid == null ? null : sessions.get(sid);
        if (session == null) {
            return null;
        }
        // A sent access_token must match the session's token. A request that omits it, as
        // WebKlinikaApi's GETs do, is checked by the hash alone.
        if (params.containsKey("access_token") && !session.token.equals(params.get("access_token"))) {
            return null;
        }
        // The expected hash is always built with the session's stored token, so it matches only
        // when the client used that same token.
        return hash(params, session.token, sid).equals(params.get("hash")) ? session : null;
    }

    /** As WebKlinikaApi.generateHash: CRC32 of the sorted, decoded query, unsigned decimal. */
    private static String hash(Map<String, String> params, String accessToken, String sid) {
        // A TreeMap sorts keys in String order, so the query text does not depend on the order in
        // which the parameters arrived.
        TreeMap<String, String> hashed = new TreeMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!UNHASHED.contains(entry.getKey())) {
                hashed.put(entry.getKey(), entry.getValue());
            }
        }
        hashed.put("access_token", accessToken);
        hashed.put("sid", sid);

        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : hashed.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            // Values are joined decoded, not re-encoded. For example, api=1, id=5, op=course,
            // sid=ab with token t gives "access_token=t&api=1&id=5&sid=ab".
            query.append(entry.getKey()).append('=').append(entry.getValue());
        }

        CRC32 crc32 = new CRC32();
        crc32.update(query.toString().getBytes(StandardCharsets.UTF_8));
        // getValue holds the unsigned 32-bit CRC in a long, so the decimal text is never negative
        // and is at most 4294967295.
        return String.valueOf(crc32.getValue());
    }

    private String randomHex(int bytes) {
        byte[] buffer = new byte[bytes];
        random.nextBytes(buffer);
        StringBuilder hex = new StringBuilder();
        for (byte b : buffer) {
            // Two lower-case hex digits per byte, so 16 bytes give 32 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    // endregion AUTHORIZATION

    // region PAGES

    private void servePage(HttpExchange exchange, String op, Map<String, String> params) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // A name that is empty or only spaces falls through and gets the form again.
        if ("login".equals(op) && params.get("name") != null && !params.get("name").trim().isEmpty()) {
            // A 16-byte token (32 hex characters) and an 8-byte sid (16 hex characters), both from
            // SecureRandom.
            Session session = new Session(params.get("name").trim(), randomHex(16));
            String sid = randomHex(8);
            sessions.put(sid, session);

            // Redirects to the same path with op=signed_in. The values are hex, so they need no
            // URL encoding in the Location query, from which the app can read them.
            exchange.getResponseHeaders().set("Location", origin(exchange) + path
                    + "?op=signed_in&access_token=" + session.token + "&sid=" + sid);
            // A length of -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(302, -1);
            return;
        }

        String html;
        if ("signed_in".equals(op)) {
            // String.valueOf turns a missing sid into "null", which avoids ConcurrentHashMap's
            // null-key exception. No session can have that key, because sids are hex.
            Session session = sessions.get(String.valueOf(params.get("sid")));
            if (session == null || !session.token.equals(params.get("access_token"))) {
                sendError(exchange, 401, "session unknown");
                return;
            }
            // The name was typed freely into the form, so it is escaped before going into HTML.
            html = "<p>Signed in as " + escape(session.name) + ".</p>";
        } else {
            // Any other page op (index, or login without a usable name) gets the form, which
            // submits back to the same path with op=login.
            html = "<form method=\"get\" action=\"" + escape(path) + "\">"
                    + "<input type=\"hidden\" name=\"op\" value=\"login\">"
                    + "<label>Name <input type=\"text\" name=\"name\"></label>"
                    + "<button type=\"submit\">Sign in</button>"
                    + "</form>";
        }
        send(exchange, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>Course server stand-in</title></head><body>" + html + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        // & is replaced first, so the entities added after it are not escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // endregion PAGES

    // region API

    private JsonElement answerGet(String op, Map<String, String> params) throws BadRequestException {
        switch (op) {
            case "user_info": {
                String end = data.getSubscriptionEnd();
                // BASIC_ISO_DATE gives yyyyMMdd in the default time zone, the same fixed-width
                // digits as subscriptionEnd. A plain string comparison therefore orders the dates,
                // and a subscription ending today still counts as active.
                String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
                JsonObject answer = new JsonObject();
                answer.addProperty("subscription_is_active", end != null && end.compareTo(today) >= 0);
                answer.addProperty("subscription_end", end);
                return answer;
            }
            case "courses":
            case "commoncourses": {
                boolean common = "commoncourses".equals(op);
                List<CourseData.CourseEntry> courses = new ArrayList<>();
                for (CourseData.CourseEntry course : data.getCourses()) {
                    // The common flag sends each course to exactly one of the two ops.
                    if (course.common == common) {
                        courses.add(course);
                    }
                }
                JsonArray array = new JsonArray();
                // Paging happens after filtering, so offset and limit count within the chosen kind
                // of course.
                for (CourseData.CourseEntry course : page(courses, params)) {
                    array.add(courseJson(course));
                }
                // The answer is wrapped under the op name, e.g. {"commoncourses":[...]}.
                return wrap(op, array);
            }
            case "groups": {
                JsonArray array = new JsonArray();
                for (CourseData.Group group : page(data.getGroups(), params)) {
                    JsonObject json = new JsonObject();
                    json.addProperty("id", group.id);
                    json.addProperty("title", group.title);
                    json.addProperty("description", group.description);
                    json.addProperty("author_name", group.authorName);
                    json.addProperty("public_id", group.publicId);
                    // A group's course ids are sent as stored and are not checked against the
                    // course list.
                    json.add("courses", CourseData.GSON.toJsonTree(group.courses));
                    array.add(json);
                }
                return wrap(op, array);
            }
            case "nongroupcourses": {
                // A course counts as non-group only if no group lists its id, whatever its common
                // flag.
                Set<Long> grouped = new HashSet<>();
                for (CourseData.Group group : data.getGroups()) {
                    grouped.addAll(group.courses);
                }
                List<Long> ids = new ArrayList<>();
                for (CourseData.CourseEntry course : data.getCourses()) {
                    if (!grouped.contains(course.id)) {
                        ids.add(course.id);
                    }
                }
                // Only ids are returned, not course objects.
                return wrap(op, CourseData.GSON.toJsonTree(page(ids, params)));
            }
            case "course": {
                // A missing id becomes -1, which matches no course unless one has that id;
                // otherwise the answer is 404.
                CourseData.CourseEntry course = data.findCourse(number(params, "id", -1));
                if (course == null) {
                    return null;
                }
                JsonObject json = courseJson(course);
                JsonArray programs = new JsonArray();
                // Programs come in the order the course lists them; "order" is passed through and
                // not used for sorting.
                for (CourseData.ProgramLink link : course.programs) {
                    CourseData.ProgramEntry program = data.findProgram(link.programId);
                    JsonObject programJson = new JsonObject();
                    programJson.addProperty("program_id", program.programId);
                    programJson.addProperty("title", program.title);
                    programJson.addProperty("description", program.description);
                    programJson.addProperty("order", link.order);
                    programJson.add("program_contents", CourseData.GSON.toJsonTree(program.programContents));
                    programs.add(programJson);
                }
                json.add("programs", programs);
                return wrap(op, json);
            }
            default:
                return null;
        }
    }

    /**
     * The session is used only to name the user of a setresearchdata reading.
     */
    private JsonElement answerPost(HttpExchange exchange, String op, Map<String, String> params, Session session) {
        switch (op) {
            case "firmware": {
                CourseData.Firmware firmware = data.getFirmware();
                JsonObject answer = new JsonObject();
                // A request without a version compares against null, so it is told to update
                // whenever firmware exists.
                answer.addProperty("update_needed", firmware != null && !firmware.version.equals(params.get("version")));
                if (firmware != null) {
                    CRC32 crc32 = new CRC32();
                    crc32.update(firmware.getBytes());
                    // The URL uses the client's own Host, so it resolves from the client. The
                    // checksum is the CRC32 in lower-case hex without leading zeros, unlike the
                    // decimal request hash.
                    answer.addProperty("url", origin(exchange) + FIRMWARE_PATH + firmwareFileName(firmware));
                    answer.addProperty("checksum", Long.toHexString(crc32.getValue()));
                }
                return answer;
            }
            case "setresearchdata": {
                int stored;
                // The add and the size read happen under one lock, so stored is this reading's
                // 1-based position.
                synchronized (researchData) {
                    // Missing fields are stored as null; the values are kept as strings,
                    // unchecked.
                    researchData.add(new ResearchReading(session.name, params.get("pulse"),
                            params.get("oximetry"), params.get("research_date")));
                    stored = researchData.size();
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("stored", stored);
                return answer;
            }
            default:
                return null;
        }
    }

    private void serveFirmwareFile(HttpExchange exchange, String name) throws IOException {
        CourseData.Firmware firmware = data.getFirmware();
        // Only the current firmware's file name is served; any other name, or no firmware in the
        // data, gives 404.
        if (firmware == null || !firmwareFileName(firmware).equals(name)) {
            sendError(exchange, 404, "no file " + name);
            return;
        }
        send(exchange, 200, "application/octet-stream", firmware.getBytes());
    }

    private static String firmwareFileName(CourseData.Firmware firmware) {
        try {
            // The version is URL-encoded for the path, so version 1.2 gives firmware-1.2.bin.
            return "firmware-" + URLEncoder.encode(firmware.version, "UTF-8") + ".bin";
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject courseJson(CourseData.CourseEntry course) {
        JsonObject json = new JsonObject();
        json.addProperty("id", course.id);
        // Omits programs; only op=course adds them.
        json.addProperty("public_id", course.publicId);
        json.addProperty("author_name", course.authorName);
        json.addProperty("title", course.title);
        json.addProperty("description", course.description);
        json.addProperty("source", course.source);
        return json;
    }

    private static JsonObject wrap(String name, JsonElement element) {
        JsonObject json = new JsonObject();
        json.add(name, element);
        return json;
    }

    /**
     * Example: with 5 items, offset 3 and limit 10 give from 3 and to 5, so two items; offset 9
     * gives from 5, an empty list. subList is a view of the data's list.
     */
    private static <T> List<T> page(List<T> all, Map<String, String> params) throws BadRequestException {
        long offset = number(params, "offset", 0);
        long limit = number(params, "limit", all.size());
        if (offset < 0 || limit < 0) {
            throw new BadRequestException("negative offset or limit");
        }
        // Clamping before the cast keeps the value within int range.
        int from = (int) Math.min(offset, all.size());
        // from + limit is computed in long, so a huge limit cannot overflow before the clamp.
        int to = (int) Math.min(all.size(), from + limit);
        return all.subList(from, to);
    }

    private static long number(Map<String, String> params, String name, long absent) throws BadRequestException {
        String value = params.get(name);
        if (value == null) {
            return absent;
        }
        try {
            // A value such as "12abc" or "" throws here and becomes a 400 answer.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new BadRequestException(name + " is not a number: " + value);
        }
    }

    // endregion API

    /** One posted setresearchdata reading, with the values as posted. */
    public static final class ResearchReading {
        private final String user;
        private final String pulse;
        private final String oximetry;
        private final String researchDate;

        ResearchReading(String user, String pulse, String oximetry, String researchDate) {
            this.user = user;
            this.pulse = pulse;
            this.oximetry = oximetry;
            this.researchDate = researchDate;
        }

        /** The name the posting session signed in with. */
        public String getUser() {
            return user;
        }

        public String getPulse() {
            return pulse;
        }

        public String getOximetry() {
            return oximetry;
        }

        public String getResearchDate() {
            return researchDate;
        }
    }

    /**
     * The name typed at login and the random token; the sid is only the key in sessions.
     */
    private static final class Session {
        final String name;
        final String token;

        Session(String name, String token) {
            this.name = name;
            this.token = token;
        }
    }

    /**
     * In handle, drop is checked first, then malformed; otherwise status is sent as an error.
     */
    private static final class Fault {
        final int status;
        final boolean malformed;
        final boolean drop;

        Fault(int status, boolean malformed, boolean drop) {
            this.status = status;
            this.malformed = malformed;
            this.drop = drop;
        }
    }

    /**
     * A checked exception, so page, number and answerGet must declare it; handle maps it to 400.
     */
    private static final class BadRequestException extends Exception {
        BadRequestException(String message) {
            super(message);
        }
    }

    /**
     * Runs the stand-in: {@code CourseServer [port [data.json]]}; port 0 (the default) takes any
     * free port, and without a data file the bundled course-server-data.json is served.
     */
    public static void main(String[] args) throws IOException {
        // A port argument that is not a number throws NumberFormatException, and the server never
        // starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        CourseData data = args.length > 1 ? CourseData.load(Paths.get(args[1])) : CourseData.loadDefault();

        CourseServer server = new CourseServer(data, port);
        server.start();
        // main returns after printing. The hook stops the server when the JVM shuts down, e.g. on
        // Ctrl+C.
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));

        System.out.println("Course server stand-in listening on " + server.getBaseUrl());
        System.out.println("Point the app at it with -Dhpsp.api.url=" + server.getBaseUrl());
    }
}
