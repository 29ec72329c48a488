/*
 * Stand-in for the content server, which can't be had here: a small working replacement, JDK only.
 * It serves the plain files in its content folder and answers the app's requests as PROJECT.md's
 * table lists them: login against one account with a session cookie, 401 without a valid session,
 * the instance key and API level, map locations, map data files, pinned items by topic, location
 * or map and language, public settings, itineraries by reference, and the usage records it stores.
 * The app reaches it through the JVM's HTTP proxy settings, so requests come in proxy form.
 *
 * Start: java stubs/server/contentserver/ContentServer.java PORT [CONTENT_DIR] [STORE_DIR]
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

public class ContentServer {

    /** Keys whose relative values name a file of this server and are answered as its full URL. */
    private static final Set<String> URL_KEYS = Set.of("fileViewUrl", "previewUrl", "thumbnailUrl", "url");

    private final File content;
    private final File store;
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<>());
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public ContentServer(File content, File store) {
        this.content = content;
        this.store = store;
    }

    public static void main(String[] args) throws IOException {
        File content = new File(args.length > 1 ? args[1] : "stubs/server/content");
        File store = new File(args.length > 2 ? args[2] : "stubs/server/store");
        new ContentServer(content, store).start(Integer.parseInt(args[0]));
        System.out.println("Content server on 127.0.0.1:" + args[0] + ", content " + content + ", store " + store);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The usage records received so far, oldest first. */
    @SuppressWarnings("unchecked")
    public synchronized List<Object> storedRecords() throws Exception {
        File records = new File(store, "records.plist");
        return records.exists() ? (List<Object>) readPlist(Files.readAllBytes(records.toPath())) : new ArrayList<>();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            String base = "http://" + host + "/";
            String path = uri.getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

            if (path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
                return;
            }
            int woa = path.indexOf(".woa/");
            if (woa < 0) {
                send(exchange, 404, "");
                return;
            }
            // After the application name comes the instance number, except for the instance key.
            String route = path.substring(woa + 5).replaceFirst("^\\d+/", "");
            String endpoint = query(uri, "ep");
            if (route.equals("wa/instanceKey")) {
                send(exchange, 200, "1\n");
            } else if (route.startsWith("hub") && "login".equals(endpoint)) {
                login(exchange, request(body));
            } else if (route.startsWith("hub") && "elocker".equals(endpoint)) {
                Map<String, Object> request = request(body);
                if (request.containsKey("elocker_version")) {
                    sendPlist(exchange, readContent("api.plist"), base);
                } else if (authorised(exchange)) {
                    elocker(exchange, request, base);
                }
            } else if (route.startsWith("hub") && "public_setting".equals(endpoint)) {
                if (authorised(exchange)) {
                    publicSetting(exchange, request(body), base);
                }
            } else {
                send(exchange, 404, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "");
        } finally {
            exchange.close();
        }
    }

    private void login(HttpExchange exchange, Map<String, Object> request) throws IOException {
        Properties account = new Properties();
        try (InputStream in = new FileInputStream(new File(content, "account.properties"))) {
            account.load(in);
        }
        if (!account.getProperty("username").equals(request.get("username"))
                || !account.getProperty("password").equals(request.get("password"))) {
            send(exchange, 401, "");
            return;
        }
        String session = Long.toHexString(random.nextLong());
        sessions.add(session);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("login", "ok");
        sendPlist(exchange, answer, "");
    }

    private boolean authorised(HttpExchange exchange) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("session") && sessions.contains(pair[1].replace("\"", ""))) {
                    return true;
                }
            }
        }
        send(exchange, 401, "");
        return false;
    }

    @SuppressWarnings("unchecked")
    private void elocker(HttpExchange exchange, Map<String, Object> request, String base) throws Exception {
        String code = String.valueOf(request.get("request_code"));
        Map<String, Object> answer = new LinkedHashMap<>();
        switch (code) {
            case "pinboard_locations":
                answer.put("objects", readContent("locations.plist"));
                break;
            case "maps":
                List<Object> maps = new ArrayList<>();
                List<Object> wanted = (List<Object>) request.get("mapIds");
                for (Object map : (List<Object>) readContent("maps.plist")) {
                    Map<String, Object> mapDict = (Map<String, Object>) map;
                    if (wanted == null || wanted.contains(mapDict.get("mapId"))) {
                        maps.add(withDataFiles(mapDict));
                    }
                }
                answer.put("objects", maps);
                break;
            case "pinned":
                answer.put("objects", pinned(request));
                break;
            case "itinerary":
                Map<String, Object> params = (Map<String, Object>) request.get("customLincParams");
                Map<String, Object> itineraries = (Map<String, Object>) readContent("itineraries.plist");
                Object booking = params == null ? null : itineraries.get(String.valueOf(params.get("reference")));
                if (booking == null) {
                    send(exchange, 404, "");
                    return;
                }
                answer.put("data", itineraryData((Map<String, Object>) booking));
                break;
            case "app_user_interaction_records":
                storeRecords((List<Object>) request.get("records"));
                answer.put("stored", (long) ((List<Object>) request.get("records")).size());
                break;
            default:
                send(exchange, 404, "");
                return;
        }
        sendPlist(exchange, answer, base);
    }

    /** Items pinned to the asked topic, location or map, in the asked language where it has its own. */
    @SuppressWarnings("unchecked")
    private Object pinned(Map<String, Object> request) throws Exception {
        String name;
        if (request.containsKey("topicId")) {
            name = "topic-" + request.get("topicId");
        } else if (request.containsKey("locationId")) {
            name = "location-" + request.get("locationId");
        } else if (request.containsKey("mapId")) {
            name = "map-" + request.get("mapId");
        } else {
            return new ArrayList<>();
        }
        List<Object> items = pinnedFile(name, request.get("lang_code"));
        if (request.containsKey("locationId")) {
            // Topic items pinned to the location as well
            File[] topics = new File(content, "pinned").listFiles((dir, file) -> file.matches("topic-\\d+\\.plist"));
            for (File topic : topics) {
                for (Object item : pinnedFile(topic.getName().replace(".plist", ""), request.get("lang_code"))) {
                    if (String.valueOf(((Map<String, Object>) item).get("locationId")).equals(String.valueOf(request.get("locationId")))) {
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    /** A pinned list, in the asked language where it has its own, or empty. */
    @SuppressWarnings("unchecked")
    private List<Object> pinnedFile(String name, Object language) throws Exception {
        File translated = new File(content, "pinned/" + name + "." + language + ".plist");
        File plain = new File(content, "pinned/" + name + ".plist");
        File file = translated.exists() ? translated : plain;
        return file.exists() ? (List<Object>) readPlist(Files.readAllBytes(file.toPath())) : new ArrayList<>();
    }

    /**
     * The booking as the app reads it: JSON with bookings[0].itinerary. Each item's "departs" is a
     * time of the booking's day at the cableway ("HH:mm"), or minutes from now ("+25"); it becomes
     * departureTime, "/Date(ms)/" with that wall-clock time counted as UTC, as the app counts it.
     */
    @SuppressWarnings("unchecked")
    private static String itineraryData(Map<String, Object> booking) {
        LocalDateTime now = LocalDateTime.now(ZoneId.of("Australia/Brisbane"));
        List<Object> items = new ArrayList<>();
        for (Object entry : (List<Object>) booking.get("items")) {
            Map<String, Object> item = new LinkedHashMap<>((Map<String, Object>) entry);
            String departs = String.valueOf(item.remove("departs"));
            LocalDateTime time = departs.startsWith("+") ? now.plusMinutes(Long.parseLong(departs.substring(1)))
                    : now.toLocalDate().atTime(LocalTime.parse(departs));
            item.put("departureTime", "/Date(" + time.toEpochSecond(ZoneOffset.UTC) * 1000 + ")/");
            items.add(item);
        }
        Map<String, Object> first = new LinkedHashMap<>();
        first.put("reference", booking.get("reference"));
        first.put("itinerary", items);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("bookings", List.of(first));
        return json(data);
    }

    @SuppressWarnings("unchecked")
    private static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
            }
            return out.append('}').toString();
        } else if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<Object>) value) {
                out.append(out.length() > 1 ? "," : "").append(json(item));
            }
            return out.append(']').toString();
        } else if (value instanceof String) {
            return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
        return String.valueOf(value);
    }

    /** The map's data files, each with its last-modified date and its URL on this server. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> withDataFiles(Map<String, Object> map) {
        SimpleDateFormat lmdFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.ENGLISH);
        Map<String, Object> answer = new LinkedHashMap<>(map);
        Map<String, Object> dataFiles = new LinkedHashMap<>();
        for (Map.Entry<String, Object> file : ((Map<String, Object>) map.get("dataFiles")).entrySet()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("lmd", lmdFormat.format(new Date(new File(content, "files/" + file.getValue()).lastModified())));
            entry.put("url", file.getValue());
            dataFiles.put(file.getKey(), entry);
        }
        answer.put("dataFiles", dataFiles);
        return answer;
    }

    @SuppressWarnings("unchecked")
    private void publicSetting(HttpExchange exchange, Map<String, Object> request, String base) throws Exception {
        Object value = ((Map<String, Object>) readContent("settings.plist")).get(String.valueOf(request.get("key")));
        if (value == null) {
            send(exchange, 404, "");
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("key", request.get("key"));
        answer.put("value", value);
        sendPlist(exchange, answer, base);
    }

    private synchronized void storeRecords(List<Object> records) throws Exception {
        List<Object> stored = storedRecords();
        stored.addAll(records);
        store.mkdirs();
        Files.write(new File(store, "records.plist").toPath(), writePlist(stored, "").getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange exchange, String relative) throws IOException {
        File file = new File(content, "files/" + relative);
        if (!file.getCanonicalPath().startsWith(new File(content, "files").getCanonicalPath() + File.separator) || !file.isFile()) {
            send(exchange, 404, "");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ===================== Property lists =====================

    /** The plist inside a request's Message envelope, as a map; empty when there is none. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> request(String body) throws Exception {
        int start = body.indexOf("<plist");
        int end = body.lastIndexOf("</plist>");
        if (start < 0 || end < 0) {
            return new LinkedHashMap<>();
        }
        return (Map<String, Object>) readPlist(body.substring(start, end + 8).getBytes(StandardCharsets.UTF_8));
    }

    private Object readContent(String name) throws Exception {
        return readPlist(Files.readAllBytes(new File(content, name).toPath()));
    }

    static Object readPlist(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element plist = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
        return value(firstElement(plist.getFirstChild()));
    }

    private static Element firstElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static Object value(Element element) {
        switch (element.getTagName()) {
            case "dict":
                Map<String, Object> dict = new LinkedHashMap<>();
                for (Element key = firstElement(element.getFirstChild()); key != null; ) {
                    Element value = firstElement(key.getNextSibling());
                    dict.put(key.getTextContent(), value(value));
                    key = firstElement(value.getNextSibling());
                }
                return dict;
            case "array":
                List<Object> array = new ArrayList<>();
                for (Element item = firstElement(element.getFirstChild()); item != null; item = firstElement(item.getNextSibling())) {
                    array.add(value(item));
                }
                return array;
            case "integer":
                return Long.parseLong(element.getTextContent().trim());
            case "real":
                return Double.parseDouble(element.getTextContent().trim());
            case "true":
                return true;
            case "false":
                return false;
            default:
                return element.getTextContent();
        }
    }

    /** Writes value as a plist; relative file names under URL_KEYS become full URLs on base. */
    static String writePlist(Object value, String base) {
        StringBuilder xml = new StringBuilder("<plist>");
        write(xml, value, base, false);
        return xml.append("</plist>\n").toString();
    }

    @SuppressWarnings("unchecked")
    private static void write(StringBuilder xml, Object value, String base, boolean isUrl) {
        if (value instanceof Map) {
            xml.append("<dict>");
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                xml.append("<key>").append(escape(entry.getKey())).append("</key>");
                write(xml, entry.getValue(), base, URL_KEYS.contains(entry.getKey()));
            }
            xml.append("</dict>");
        } else if (value instanceof List) {
            xml.append("<array>");
            for (Object item : (List<Object>) value) {
                write(xml, item, base, false);
            }
            xml.append("</array>");
        } else if (value instanceof Long) {
            xml.append("<integer>").append(value).append("</integer>");
        } else if (value instanceof Double) {
            xml.append("<real>").append(value).append("</real>");
        } else if (value instanceof Boolean) {
            xml.append((Boolean) value ? "<true/>" : "<false/>");
        } else {
            String text = String.valueOf(value);
            if (isUrl && !base.isEmpty() && !text.isEmpty() && !text.contains("://")) {
                text = base + "files/" + text;
            }
            xml.append("<string>").append(escape(text)).append("</string>");
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String query(URI uri, String name) {
        if (uri.getRawQuery() != null) {
            for (String part : uri.getRawQuery().split("&")) {
                String[] pair = part.split("=", 2);
                if (pair[0].equals(name)) {
                    return pair.length > 1 ? pair[1] : "";
                }
            }
        }
        return null;
    }

    private static void sendPlist(HttpExchange exchange, Object value, String base) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        send(exchange, 200, writePlist(value, base));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
